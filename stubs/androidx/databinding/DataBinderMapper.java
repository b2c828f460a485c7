/*
 * Stand-in for androidx.databinding's DataBinderMapper (databinding-runtime is not served): the
 * base class the SDK's generated mapper extends; the SDK calls none of its members. Not the real
 * data-binding runtime.
 */
package androidx.databinding;

/**
 * No members; the data-binding runtime declares abstract lookups here.
 */
public abstract class DataBinderMapper {
}
