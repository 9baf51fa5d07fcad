package android.support.v4.util;

/**
 * Maps int keys to values in two parallel arrays of equal length. Entries equal to the sentinel
 * DELETED are skipped and squeezed out by gc() on the next indexed read; mGarbage says such entries
 * may exist.
 */
public class SparseArrayCompat<E> implements Cloneable
{
	// marks a removed entry until the arrays are compacted
	private static final Object DELETED = new Object();
	private boolean mGarbage;
	private int[] mKeys;
	private int mSize;
	private Object[] mValues;
	
	public SparseArrayCompat()
	{
		this(10);
	}

	public SparseArrayCompat(int initialCapacity)
	{
		mGarbage = false;
		if (initialCapacity == 0)
		{
			mKeys = ContainerHelpers.EMPTY_INTS;
			mValues = ContainerHelpers.EMPTY_OBJECTS;
		}
		else
		{
			int i = ContainerHelpers.idealIntArraySize(initialCapacity);
			mKeys = new int[i];
			mValues = new Object[i];
		}
		mSize = 0;
	}

	// drops removed entries and moves the remaining ones to the front
	private void gc()
	{
		int maxIndex = mSize;
		int[] keys = this.mKeys;
		Object[] values = this.mValues;
		int curIndex = 0;
		// Example: keys [1,2,3], values [x, DELETED, z], mSize = 3 becomes keys [1,3,3],
		// values [x, z, null], mSize = 2.
		for (int i = 0; i < maxIndex; i++) 
		{
			Object val = values[i];
			if (val != DELETED)
			{
				if (i != curIndex)
				{
					keys[curIndex] = keys[i];
					values[curIndex] = val;
					// Nulls the old slot so a moved value is not referenced twice.
					values[i] = null;
				}
				curIndex++;
			}
		}
		this.mGarbage = false;
		this.mSize = curIndex;
	}

	/**
	 * index is a position from 0 to size()-1, not a key. Compacting first keeps positions free of
	 * removed entries.
	 */
	public int keyAt(int index)
	{
		if (mGarbage)
			gc();
		return mKeys[index];
	}

	@Override
	public SparseArrayCompat<E> clone()
	{
		SparseArrayCompat<E> clone = null;
		try
		{
			clone = (SparseArrayCompat<E>) super.clone();
			// Copies both arrays so the clone and the original never share storage. The values
			// themselves are shared.
			clone.mKeys = this.mKeys.clone();
			clone.mValues = this.mValues.clone();
		}
		catch (CloneNotSupportedException ex) { }
		return clone;
	}

	public int size()
	{
		if (this.mGarbage)
			gc();
		return this.mSize;
	}

	@SuppressWarnings("unchecked")
	public E valueAt(int index)
	{
		if (this.mGarbage)
			gc();
		return (E)this.mValues[index];
	}

	public void clear()
	{
		// Only values are nulled so they can be released. Keys past mSize are left in place and
		// ignored.
		int count = this.mSize;
		Object[] values = this.mValues;
		for (int j = 0; j < count; j++) 
			values[j] = null;
		this.mSize = 0;
		this.mGarbage = false;
	}

	@Override
	public String toString()
	{
		String result;
		// size() compacts first, so mSize is exact for the loop below.
		if (size() <= 0)
			result = "{}";
		else
		{
			StringBuilder builder = new StringBuilder(28 * this.mSize);
			builder.append('{');
			for (int i = 0; i < this.mSize; i++) 
			{
				if (i > 0)
					builder.append(", ");
				builder.append(keyAt(i));
				builder.append('=');
				Object value = valueAt(i);
				// Prints a placeholder when the map contains itself, which would otherwise recurse
				// forever.
				if (value != this)
					builder.append(value);
				else
					builder.append("(this Map)");
			}
			builder.append('}');
			result = builder.toString();
		}
		return result;
	}
}
