package com.clj.fastble.exception;

/**
 * A small stand-in for the FastBle library, which can't be had, written from its callers: why a
 * Bluetooth operation failed. The stand-in creates it; the callers only pass it on.
 */
public class BleException {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }

}
