// Stand-in for fawz-ctc.onnx, the app's trained recitation model, which can't be had. It recognises
// no speech. The build runs this file (java FawzCtcModel.java <out>) and puts the model it writes
// into the app's assets as fawz-ctc.onnx. It has the interface FawzCtc reads: inputs x float
// [1,T,80] and x_lens int64 [1], outputs log_probs float [1,T',31] and log_probs_len int64 [1].
// It keeps every 4th mel frame (Slice), maps bin k to token k (MatMul by 10·I), takes LogSoftmax,
// and reports log_probs_len = x_lens / 4. A frame with bin k set thus decodes as token k; an
// all-zero frame as blank.

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FawzCtcModel {

    static final int BINS = 80, VOCAB = 31, SUB = 4;

    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[0]);
        Files.createDirectories(out.getParent());
        Files.write(out, model());
    }

    static byte[] model() {
        ByteBuffer w = ByteBuffer.allocate(BINS * VOCAB * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < VOCAB; k++) w.putFloat((k * VOCAB + k) * 4, 10f);
        Pb graph = new Pb().s(2, "ctc")
            .m(1, node("Slice", "xs", "x", "zero", "end", "one", "sub"))
            .m(1, node("MatMul", "logits", "xs", "W"))
            .m(1, node("LogSoftmax", "log_probs", "logits"))
            .m(1, node("Div", "log_probs_len", "x_lens", "sub"))
            .m(5, tensor("W", 1, w.array(), BINS, VOCAB))
            .m(5, i64("zero", 0)).m(5, i64("end", Long.MAX_VALUE)).m(5, i64("one", 1)).m(5, i64("sub", SUB))
            .m(11, value("x", 1, 1, "T", BINS)).m(11, value("x_lens", 7, 1))
            .m(12, value("log_probs", 1, 1, "U", VOCAB)).m(12, value("log_probs_len", 7, 1));
        return new Pb().v(1, 8).s(6, "Stand-in for the recitation model: recognises no speech, bin k of every 4th frame is token k.")
            .m(7, graph).m(8, new Pb().v(2, 17)).o.toByteArray();
    }

    private static Pb node(String op, String out, String... in) {
        Pb n = new Pb();
        for (String i : in) n.s(1, i);
        return n.s(2, out).s(4, op);
    }

    private static Pb tensor(String name, int type, byte[] raw, long... dims) {
        Pb t = new Pb();
        for (long d : dims) t.v(1, d);
        return t.v(2, type).s(8, name).b(9, raw);
    }

    private static Pb i64(String name, long v) {
        return tensor(name, 7, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array(), 1);
    }

    /** ValueInfoProto of a tensor; a String dim is symbolic. */
    private static Pb value(String name, int type, Object... dims) {
        Pb shape = new Pb();
        for (Object d : dims) shape.m(1, d instanceof String ? new Pb().s(2, (String) d) : new Pb().v(1, (Integer) d));
        return new Pb().s(1, name).m(2, new Pb().m(1, new Pb().v(1, type).m(2, shape)));
    }

    /** Minimal protobuf writer: varint (wire type 0) and length-delimited (wire type 2) fields. */
    private static final class Pb {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        Pb v(int f, long x) { var(f << 3); var(x); return this; }
        Pb b(int f, byte[] x) { var(f << 3 | 2); var(x.length); o.write(x, 0, x.length); return this; }
        Pb s(int f, String x) { return b(f, x.getBytes(StandardCharsets.UTF_8)); }
        Pb m(int f, Pb x) { return b(f, x.o.toByteArray()); }
        private void var(long x) {
            for (; (x & ~0x7FL) != 0; x >>>= 7) o.write((int) (x & 0x7F) | 0x80);
            o.write((int) x);
        }
    }
}
