// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2.serialization;

/**
 * Lets an envelope carry byte arrays, written as xsd:base64Binary.
 */
public class MarshalBase64 {
    public static final Class<?> BYTE_ARRAY_CLASS = byte[].class;

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
