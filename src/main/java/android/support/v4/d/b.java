package android.support.v4.d;

/**
 * Shared empty arrays and the array size to allocate for a capacity, used by g.
 */
class b
{
	static final int[] a = new int[0];
	static final Object[] c = new Object[0];

	static int a(int need)
	{
		return need;
	}
}
