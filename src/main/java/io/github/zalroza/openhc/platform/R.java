package io.github.zalroza.openhc.platform;

public final class R {
  private R() {
  }
}
