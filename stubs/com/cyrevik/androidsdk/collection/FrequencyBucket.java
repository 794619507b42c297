// Stand-in for the beacon SDK's FrequencyBucket: an int-to-int hash table (code -> index) that
// grows past its load factor.
package com.cyrevik.androidsdk.collection;

public class FrequencyBucket {
    private final float loadFactor;
    private int[] keys;
    private int[] values;
    private boolean[] used;
    private int size;

    public FrequencyBucket(int initialCapacity, float loadFactor) {
        this.loadFactor = loadFactor;
        int capacity = 1;
        while (capacity < Math.max(1, initialCapacity)) capacity <<= 1;
        keys = new int[capacity];
        values = new int[capacity];
        used = new boolean[capacity];
    }

    private int slot(int[] table, boolean[] taken, int key) {
        int mask = table.length - 1;
        int i = (key * 0x9E3779B9 >>> 7) & mask;
        while (taken[i] && table[i] != key) i = (i + 1) & mask;
        return i;
    }

    /** Maps code to index; a code added again takes the new index. */
    public void add(int code, int index) {
        if (size + 1 > keys.length * loadFactor) grow();
        int i = slot(keys, used, code);
        if (!used[i]) {
            used[i] = true;
            keys[i] = code;
            size++;
        }
        values[i] = index;
    }

    /** The index added for code, or -1. */
    public int lookup(int code) {
        int i = slot(keys, used, code);
        return used[i] ? values[i] : -1;
    }

    private void grow() {
        int[] oldKeys = keys, oldValues = values;
        boolean[] oldUsed = used;
        keys = new int[oldKeys.length * 2];
        values = new int[keys.length];
        used = new boolean[keys.length];
        for (int j = 0; j < oldKeys.length; j++) {
            if (oldUsed[j]) {
                int i = slot(keys, used, oldKeys[j]);
                used[i] = true;
                keys[i] = oldKeys[j];
                values[i] = oldValues[j];
            }
        }
    }
}
