/*
 * Stand-in, not the engine: the bytecode VM that runs the browser's UI program cannot be had
 * here and is not rebuilt. This class keeps the VM's data for real (one operand stack shared by
 * ints and references, references to objects with int fields, strings, longs, arrays, the byte
 * page and the int buffers) but interprets nothing: load reads the program's bytes, and every
 * entry it is asked to run is recorded with the values pushed for it, which it takes off the
 * stack. Where the real VM would call a native function, a caller pushes the arguments and calls
 * invoke(-N) on the callback, as the VM does.
 */
package com.opera.bream.vm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BreamVM {
    public static int[] Code;
    public static int[] codeArray;
    public static int[] intBuffer;
    public static int[] arrayBuffer;
    public static int[] nativeArrayBuffer;
    public static int[] nativeArrayCopy;

    public byte[] bytePage = new byte[1024];
    public int o1;
    public int o2;
    public int tmp1;
    public int tmp2;
    public int array;

    /** An entry that the platform asked the VM to run, with the values pushed for it. */
    public static final class Entry {
        public final int entry;
        public final int object;
        public final int[] args;

        Entry(int entry, int object, int[] args) {
            this.entry = entry;
            this.object = object;
            this.args = args;
        }

        public String toString() {
            return "entry " + entry + " " + Arrays.toString(args);
        }
    }

    /** A VM object: its runtime type, its int fields and the Java object it wraps. */
    private static final class VMObject {
        int type;
        int[] fields;
        Object java;
    }

    /** A VM string: its UTF-8 bytes. */
    private static final class VMString {
        final byte[] utf8;

        VMString(byte[] utf8) {
            this.utf8 = utf8;
        }
    }

    public final VMCallback callback;
    public final List<Entry> entries = Collections.synchronizedList(new ArrayList<Entry>());
    public byte[] program;
    public int pendingException;
    public Thread owner;
    public boolean canSuspendWithoutWait;

    private final List<Object> heap = new ArrayList<Object>(Collections.singletonList(null));
    private int[] stack = new int[64];
    private int sp;
    private int bytePageLen;
    private int pageRef;
    private int pageOff;
    private int intBufferLen;
    private int codeArrayLen;
    private int[] building = new int[16];
    private int buildingLen;
    private int applicationObject;

    public BreamVM(VMCallback callback) {
        this.callback = callback;
    }

    private synchronized int ref(Object o) {
        heap.add(o);
        return heap.size() - 1;
    }

    private synchronized Object at(int ref) {
        return ref > 0 && ref < heap.size() ? heap.get(ref) : null;
    }

    // The operand stack

    public synchronized void ipush(int v) {
        if (sp == stack.length) {
            stack = Arrays.copyOf(stack, sp * 2);
        }
        stack[sp++] = v;
    }

    public void apush(int ref) {
        ipush(ref);
    }

    public synchronized int ipop() {
        return stack[--sp];
    }

    public int apop() {
        return ipop();
    }

    public synchronized int ipeek() {
        return stack[sp - 1];
    }

    /** The values now on the stack, bottom first. */
    public synchronized int[] stack() {
        return Arrays.copyOf(stack, sp);
    }

    // Objects

    public int wrapObject(int nativeType, int fieldCount, Object obj) {
        VMObject o = new VMObject();
        o.type = getNativeType(nativeType);
        o.fields = new int[fieldCount];
        o.java = obj;
        return ref(o);
    }

    public Object loadObject(int ref) {
        Object o = at(ref);
        return o instanceof VMObject ? ((VMObject) o).java : null;
    }

    public void nonNull(int ref) {
        if (ref == 0) {
            throw new NullPointerException("VM null reference");
        }
    }

    public int nullRef() {
        return 0;
    }

    public void markObject(int ref) {
    }

    public int getNewReference(int ref) {
        return ref;
    }

    public int getNativeType(int nativeClassId) {
        return nativeClassId;
    }

    public int allocatedIntSize(int ref) {
        Object o = at(ref);
        return o instanceof VMObject ? ((VMObject) o).fields.length : o instanceof int[] ? ((int[]) o).length : 0;
    }

    // Fields; index -1 gives the object's runtime type

    public int getField(int ref, int index) {
        Object o = at(ref);
        if (!(o instanceof VMObject)) {
            return 0;
        }
        VMObject v = (VMObject) o;
        return index < 0 ? v.type : index < v.fields.length ? v.fields[index] : 0;
    }

    public synchronized void putField(int ref, int index, int value) {
        Object o = at(ref);
        VMObject v;
        if (o instanceof VMObject) {
            v = (VMObject) o;
        } else {
            v = new VMObject();
            v.fields = new int[0];
            while (heap.size() <= ref) {
                heap.add(null);
            }
            heap.set(ref, v);
        }
        if (index >= v.fields.length) {
            v.fields = Arrays.copyOf(v.fields, index + 1);
        }
        v.fields[index] = value;
    }

    public void iputField(int ref, int index, int value) {
        putField(ref, index, value);
    }

    public void aputField(int ref, int index, int valueRef) {
        putField(ref, index, valueRef);
    }

    // Strings, kept as UTF-8 bytes

    public int newString(String s) {
        return s == null ? 0 : ref(new VMString(s.getBytes(StandardCharsets.UTF_8)));
    }

    public int wrapString(String s) {
        return newString(s);
    }

    public int storeString(String s) {
        return newString(s);
    }

    public int createString(String s) {
        return newString(s);
    }

    public int wrapUTF8String(byte[] data, int off, int len) {
        return ref(new VMString(Arrays.copyOfRange(data, off, off + len)));
    }

    public int wrapUTF8String2(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        byte[] s = new byte[aLen + bLen];
        System.arraycopy(a, aOff, s, 0, aLen);
        System.arraycopy(b, bOff, s, aLen, bLen);
        return ref(new VMString(s));
    }

    public int createCharArray(char[] c, int off, int len) {
        return newString(new String(c, off, len));
    }

    public String loadString(int ref) {
        Object o = at(ref);
        return o instanceof VMString ? new String(((VMString) o).utf8, StandardCharsets.UTF_8) : null;
    }

    /** The len characters of the string from offset. */
    public String loadString(int ref, int offset, int len) {
        String s = loadString(ref);
        return s == null ? null : s.substring(offset, offset + len);
    }

    public int getStringSize(int ref) {
        Object o = at(ref);
        return o instanceof VMString ? ((VMString) o).utf8.length : 0;
    }

    public void accessStringData(int ref) {
        byte[] s = ((VMString) at(ref)).utf8;
        page(s.length);
        System.arraycopy(s, 0, bytePage, 0, s.length);
    }

    // Longs

    public int wrapLong(long v) {
        return ref(Long.valueOf(v));
    }

    public long loadLong(int ref) {
        Object o = at(ref);
        return o instanceof Long ? (Long) o : 0L;
    }

    // Reference and int arrays

    private int[] ints(int ref) {
        Object o = at(ref);
        return o instanceof int[] ? (int[]) o : new int[0];
    }

    public int getNativeArraySize(int ref) {
        return ints(ref).length;
    }

    public void loadNativeArray(int ref, int n) {
        nativeArrayBuffer = Arrays.copyOf(ints(ref), n);
    }

    public void copyNativeArray(int ref, int n) {
        nativeArrayCopy = Arrays.copyOf(ints(ref), n);
    }

    public void fillArrayBuffer(int ref, int n) {
        arrayBuffer = Arrays.copyOf(ints(ref), n);
    }

    public void loadArrayData(int ref, int n) {
        intBuffer = Arrays.copyOf(ints(ref), n);
    }

    public void loadIntArrayData(int ref, int off, int len) {
        intBuffer = Arrays.copyOfRange(ints(ref), off, off + len);
    }

    public int getNativeIntArraySize(int ref) {
        return ints(ref).length;
    }

    public int[] getNativeIntArrayData(int ref, int off, int len) {
        return Arrays.copyOfRange(ints(ref), off, off + len);
    }

    public void allocateIntBuffer(int n) {
        intBuffer = new int[n];
        intBufferLen = n;
    }

    public int wrapIntBuffer() {
        return ref(Arrays.copyOf(intBuffer, intBufferLen));
    }

    public void allocateCodeArray(int n) {
        Code = codeArray = new int[n];
        codeArrayLen = n;
    }

    public void allocateIntCodeArray(int n) {
        allocateCodeArray(n);
    }

    public int wrapCodeArray() {
        return ref(Arrays.copyOf(Code, codeArrayLen));
    }

    public void allocateNativeArrayData(int capacity) {
        building = new int[Math.max(capacity, 16)];
        buildingLen = 0;
    }

    public void nativeArrayDataAdd(int ref) {
        if (buildingLen == building.length) {
            building = Arrays.copyOf(building, buildingLen * 2);
        }
        building[buildingLen++] = ref;
    }

    public void nativeArrayDataAddString(String s) {
        nativeArrayDataAdd(newString(s));
    }

    public int addStringToArray(String s) {
        int ref = newString(s);
        nativeArrayDataAdd(ref);
        return ref;
    }

    /** Null entries are skipped, so the array may hold fewer items than were added. */
    public int wrapNativeArrayData() {
        int[] a = new int[buildingLen];
        int n = 0;
        for (int i = 0; i < buildingLen; i++) {
            if (building[i] != 0) {
                a[n++] = building[i];
            }
        }
        buildingLen = 0;
        return ref(Arrays.copyOf(a, n));
    }

    // Byte arrays and the byte page

    private void page(int len) {
        if (bytePage.length < len) {
            bytePage = new byte[len];
        }
        bytePageLen = len;
    }

    public void resetBytePage(int len) {
        page(len);
    }

    public void allocateBytePage(int len) {
        page(len);
    }

    public int wrapBytePage() {
        return ref(Arrays.copyOf(bytePage, bytePageLen));
    }

    public int wrapLoadedData() {
        return wrapBytePage();
    }

    public void loadByteArrayData(int ref, int off, int len, boolean copy) {
        page(len);
        pageRef = ref;
        pageOff = off;
        if (copy) {
            System.arraycopy((byte[]) at(ref), off, bytePage, 0, len);
        }
    }

    public void commitByteArrayData(int count) {
        if (count > 0) {
            System.arraycopy(bytePage, 0, (byte[]) at(pageRef), pageOff, count);
        }
    }

    public int getNativeByteArraySize(int ref) {
        Object o = at(ref);
        return o instanceof byte[] ? ((byte[]) o).length : 0;
    }

    public byte[] copyByteArray(int ref) {
        Object o = at(ref);
        return o instanceof byte[] ? ((byte[]) o).clone() : null;
    }

    public int newByteArray(byte[] data) {
        return data == null ? 0 : ref(data.clone());
    }

    public int newEmptyByteArray() {
        return ref(new byte[0]);
    }

    public int wrapNativeByteArrayData(byte[] data, int off, int len) {
        return ref(Arrays.copyOfRange(data, off, off + len));
    }

    // The program and its entries

    public void load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        program = out.toByteArray();
    }

    public void finishInitialization() {
    }

    /** The entry's own number: entries are recorded, and run only by a test's handler. */
    public int getEntryOffset(int entryNo) {
        return entryNo;
    }

    public synchronized int getApplicationObject() {
        if (applicationObject == 0) {
            applicationObject = wrapObject(0, 0, null);
        }
        return applicationObject;
    }

    private synchronized void record(int entry, int object) {
        entries.add(new Entry(entry, object, stack()));
        sp = 0;
    }

    /** What a test has the program do when the loop runs an entry, in place of bytecode. */
    public interface Program {
        void run(int entry) throws Throwable;
    }

    /** Null: entries are only recorded. */
    public volatile Program handler;

    public void execute(int entryOffset, int entryObject) throws Throwable {
        record(entryOffset, entryObject);
        Program program = handler;
        if (program != null) {
            program.run(entryOffset);
        }
    }

    public void invokeEntry(int entryObject, int entryNo) {
        record(entryNo, entryObject);
    }

    public void invokeExceptionHandler(int entryNo) {
        record(entryNo, 0);
    }

    /** The entries recorded with that number, oldest first. */
    public List<Entry> entries(int entryNo) {
        List<Entry> found = new ArrayList<Entry>();
        synchronized (entries) {
            for (Entry e : entries) {
                if (e.entry == entryNo) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    // Threads, heap and exceptions

    public void claimVmForThisThread() {
        owner = Thread.currentThread();
    }

    public void setCanSuspendWithoutWait(boolean b) {
        canSuspendWithoutWait = b;
    }

    public void checkSuspend() {
    }

    public void checkHeap() {
    }

    public void Code(boolean aggressive) {
    }

    /** Sets a pending VM exception; the Java caller carries on. */
    public void throwNewException(int type, String message) {
        pendingException = type;
    }
}
