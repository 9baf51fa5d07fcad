/*
 * Keeps int keys and their values in the parallel arrays c and d, with e counting the slots in
 * use. A value equal to the sentinel a marks an entry that is dropped only later. Whenever b_2 is
 * set, the readers a(int), b() and b(int) first call d() to compact the arrays, so every index
 * they take or return refers to live entries only.
 */
package android.support.v4.d;

public class g<E> implements Cloneable
{
	// marks a removed entry until the arrays are compacted
	private static final Object a = new Object();
	/**
	 * Set means sentinel entries may remain below e and a compaction is due; d() and c() reset it.
	 */
	private boolean b_2;
	private int[] c;
	private int e;
	private Object[] d;
	
	public g()
	{
		this(10);
	}

	public g(int initialCapacity)
	{
		b_2 = false;
		if (initialCapacity == 0)
		{
			c = b.a;
			d = b.c;
		}
		else
		{
			int i = b.a(initialCapacity);
			c = new int[i];
			d = new Object[i];
		}
		e = 0;
	}

	// drops removed entries and moves the remaining ones to the front
	private void d()
	{
		// Example: values {x, a, y} with e at 3 end as {x, y, null}, with keys shifted the same
		// way and e at 2; live entries keep their order.
		int maxIndex = e;
		int[] keys = this.c;
		Object[] values = this.d;
		int curIndex = 0;
		for (int i = 0; i < maxIndex; i++) 
		{
			Object val = values[i];
			if (val != g.a)
			{
				if (i != curIndex)
				{
					keys[curIndex] = keys[i];
					values[curIndex] = val;
					values[i] = null;
				}
				curIndex++;
			}
		}
		this.b_2 = false;
		this.e = curIndex;
	}

	public int a(int index)
	{
		if (b_2)
			d();
		return c[index];
	}

	/**
	 * Both arrays are cloned so the copy and this object do not share storage; the catch cannot
	 * fire, because the class implements Cloneable.
	 */
	public g<E> a()
	{
		g<E> clone = null;
		try
		{
			clone = (g<E>) super.clone();
			clone.c = ((int[]) this.c.clone());
			clone.d = ((Object[]) this.d.clone());
		}
		catch (CloneNotSupportedException ex) { }
		return clone;
	}

	public int b()
	{
		if (this.b_2)
			d();
		return this.e;
	}

	@SuppressWarnings("unchecked")
	public E b(int index)
	{
		if (this.b_2)
			d();
		return (E)this.d[index];
	}

	public void c()
	{
		int count = this.e;
		Object[] values = this.d;
		for (int j = 0; j < count; j++) 
			values[j] = null;
		this.e = 0;
		this.b_2 = false;
	}

	@Override
	public Object clone()
	{
		return a();
	}

	@Override
	public String toString()
	{
		String result;
		// Calling b() first compacts the arrays, so the loop bound e and the a(i) and b(i) calls
		// see only live entries.
		if (b() <= 0)
			result = "{}";
		else
		{
			StringBuilder builder = new StringBuilder(28 * this.e);
			builder.append('{');
			for (int i = 0; i < this.e; i++) 
			{
				if (i > 0)
					builder.append(", ");
				builder.append(a(i));
				builder.append('=');
				Object value = b(i);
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
