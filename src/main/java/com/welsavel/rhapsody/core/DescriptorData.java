/*
 * Plain holder for a descriptor's name, title, type, description, data bytes and signature bytes,
 * all null until set. Every accessor is static and takes the instance as its first argument. Each
 * setter returns the value it stored, so a caller can set and use a value in one expression.
 * Instances are made through the constructor that takes a PrivateAccessTag, which only calls the
 * private no-argument constructor.
 */
package com.welsavel.rhapsody.core;

class DescriptorData {

    private String name = null;

    private String title = null;

    private Class type = null;

    private String description = null;

    private byte[] data = null;

    private byte[] signature = null;

    private DescriptorData() {
    }

    static String setName(
            final DescriptorData descriptor,
            final String _name) {
        return descriptor.name = _name;
    }

    static String setTitle(
            final DescriptorData descriptor,
            final String _title) {
        return descriptor.title = _title;
    }

    static String setDescription(
            final DescriptorData descriptor,
            final String _description) {
        return descriptor.description = _description;
    }

    static Class setType(
            final DescriptorData descriptor,
            final Class _type) {
        return descriptor.type = _type;
    }

    /**
     * The array reference is stored as given, so later changes the caller makes to that array show
     * through getData.
     */
    static byte[] setData(
            final DescriptorData descriptor,
            final byte[] _data) {
        return descriptor.data = _data;
    }

    static byte[] setSignature(
            final DescriptorData descriptor,
            final byte[] _signature) {
        return descriptor.signature = _signature;
    }

    static String getName(final DescriptorData descriptor) {
        return descriptor.name;
    }

    static String getTitle(final DescriptorData descriptor) {
        return descriptor.title;
    }

    static String getDescription(final DescriptorData descriptor) {
        return descriptor.description;
    }

    static Class getType(final DescriptorData descriptor) {
        return descriptor.type;
    }

    static byte[] getData(final DescriptorData descriptor) {
        return descriptor.data;
    }

    static byte[] getSignature(final DescriptorData descriptor) {
        return descriptor.signature;
    }

    DescriptorData(PrivateAccessTag tag) {
        this();
    }

}
