package com.gardedex.app;

final class PcmGain {
  // Boosts 16-bit little-endian PCM by 1.8x with tanh soft clipping, in place.
  static void apply(byte[] pcm) {
    // An odd trailing byte is left untouched.
    for (int i = 0; i + 1 < pcm.length; i += 2) {
      int sample = pcm[i] & 0xff | pcm[i + 1] << 8;
      // tanh keeps the result within ±32767, so the 16-bit write-back never wraps.
      sample = (int) Math.round(Math.tanh(sample * 1.8 / 32767) * 32767);
      pcm[i] = (byte) sample;
      pcm[i + 1] = (byte) (sample >> 8);
    }
  }
}
