package com.zallalio.ttn;

/**
 * An id and a label for spinner adapters. The spinner shows toString(), which is the label.
 */
public class SpinnerObject {

    private final int id;
    private final String label;

    public SpinnerObject(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
