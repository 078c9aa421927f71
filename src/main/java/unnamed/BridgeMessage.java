package unnamed;

public final class BridgeMessage {
  private final String text;

  public BridgeMessage(String text) {
    this.text = text;
  }

  // A byte buffer message has no text.
  public BridgeMessage(byte[] data) {
    this.text = null;
  }

  public String asText() {
    return text;
  }
}
