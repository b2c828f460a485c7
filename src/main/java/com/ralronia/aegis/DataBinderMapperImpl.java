/*
 * Empty data binding mapper whose one member is a zero-capacity SparseIntArray.
 */
package com.ralronia.aegis;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final SparseIntArray emptyArray = new SparseIntArray(0);
}
