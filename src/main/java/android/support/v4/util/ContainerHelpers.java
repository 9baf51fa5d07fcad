package android.support.v4.util;

/**
 * Shared empty arrays and the array size to allocate for a capacity, used by SparseArrayCompat.
 */
class ContainerHelpers
{
	static final int[] EMPTY_INTS = new int[0];
	static final Object[] EMPTY_OBJECTS = new Object[0];

	static int idealIntArraySize(int need)
	{
		return need;
	}
}
