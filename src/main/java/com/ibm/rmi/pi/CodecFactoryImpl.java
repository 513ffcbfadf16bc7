/*
 * Hands out CDR encapsulation codecs for GIOP 1.0 to 1.2. create_codec checks the requested
 * encoding and fixes its GIOP minor version in the codec. Each encode starts a new output stream
 * with its byte-order octet, and each decode opens the bytes as an encapsulation with that same
 * minor version. ClientRequestInfoImpl also uses the static encapsulation helper to read IIOP
 * profile bodies.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

/**
 * The CodecFactory initial reference: CDR encapsulation codecs for GIOP 1.0
 * to 1.2, through the ORB's CDR streams.
 */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {

    private final com.ibm.rmi.iiop.ORB orb;

    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) {
        // The cast requires an ORB of the iiop subclass; any other ORB fails here with
        // ClassCastException.
        this.orb = (com.ibm.rmi.iiop.ORB) orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        // Only format ENCODING_CDR_ENCAPS with version 1.0, 1.1 or 1.2 is accepted; for example,
        // 1.3 or major version 2 gives UnknownEncoding.
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1 || enc.minor_version < 0
                        || enc.minor_version > 2)
            throw new UnknownEncoding();
        return new CdrCodec(orb, enc.minor_version);
    }

    /** An input stream over an encapsulation (its first octet gives the byte order). */
    static CDRInputStream encapsulation(org.omg.CORBA.ORB orb, byte[] data, int minor) {
        CDRInputStream in = com.ibm.rmi.IOR.openEncapsulation(orb, data);
        in.setGIOPVersion((byte) 1, (byte) minor);
        return in;
    }

    private static final class CdrCodec extends LocalObject implements Codec {

        private final com.ibm.rmi.iiop.ORB orb;

        private final int minor;

        CdrCodec(com.ibm.rmi.iiop.ORB orb, int minor) {
            this.orb = orb;
            this.minor = minor;
        }

        private CDROutputStream output() {
            CDROutputStream out = new CDROutputStream(orb, 1, minor);
            // The byte-order octet comes first, which makes the bytes an encapsulation that
            // decode's encapsulation call can open.
            out.putEndian();
            return out;
        }

        public byte[] encode(Any data) throws InvalidTypeForEncoding {
            return encode(data, true);
        }

        public byte[] encode_value(Any data) throws InvalidTypeForEncoding {
            return encode(data, false);
        }

        /** Writes an Any, or its value; wide characters in GIOP 1.0 are InvalidTypeForEncoding. */
        private byte[] encode(Any data, boolean any) throws InvalidTypeForEncoding {
            CDROutputStream out = output();
            try {
                if (any)
                    out.write_any(data);
                else
                    data.write_value(out);
            } catch (MARSHAL e) {
                // Only this marshalling failure becomes InvalidTypeForEncoding; any other MARSHAL
                // reaches the caller unchanged.
                if (e.minor != 1229125870) // wchar not supported in GIOP 1.0
                    throw e;
                throw new InvalidTypeForEncoding(e.getMessage());
            }
            return out.toByteArray();
        }

        public Any decode(byte[] data) throws FormatMismatch {
            return decode(data, null);
        }

        public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch {
            return decode(data, tc);
        }

        /** Reads an Any, or a value of tc; bad data is FormatMismatch. */
        private Any decode(byte[] data, TypeCode tc) throws FormatMismatch {
            try {
                CDRInputStream in = encapsulation(orb, data, minor);
                // A null tc selects read_any, so decode_value called with a null TypeCode behaves
                // like decode.
                if (tc == null)
                    return in.read_any();
                Any any = orb.create_any();
                any.read_value(in, tc);
                return any;
            } catch (RuntimeException e) {
                // Every runtime failure in opening or reading, MARSHAL included, is reported as
                // FormatMismatch carrying the original exception's text.
                throw new FormatMismatch(e.toString());
            }
        }
    }
}
