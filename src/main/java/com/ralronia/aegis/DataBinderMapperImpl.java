package com.ralronia.aegis;

import android.util.SparseIntArray;

import u3.a_2;

public class DataBinderMapperImpl extends a_2 {

    /**
     * Shared empty lookup table; size 0 means no layout ids are mapped by this class.
     */
    private static final SparseIntArray emptyArray = new SparseIntArray(0);
}
