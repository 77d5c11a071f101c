/*
 * Lists crop presets; only one, RECT, is defined.
 */
package com.zallalio.ttn.Receipt;

enum CropDemoPreset {
  RECT
}
