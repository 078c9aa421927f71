package unnamed;

/** A state wrapped so that it is told apart from a plain value. */
public class StateBox {
  public Object state;
}
