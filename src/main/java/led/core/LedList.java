package led.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import led.util.FileUtil;

/**
 * An interface for accessing a read only list in
 * an iterator or indexed fashion.
 */
public abstract class LedList<T,S> implements Iterable<T> {

	/**
	 * The items in this list.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	
	/**
	 * Returns the underlying list that handles managing these elements.
	 */
	protected ArrayList<Object> getItems() {
		// Subclasses read and fill this list directly. It stores raw S items, which get converts
		// to T.
		return items;
	}
	
	public LedList() {}
	
	public LedList(Collection<S> items) {
		addItems(items);
	}
	
	protected void addItems(Collection<S> items) {
		// A null collection adds nothing.
		if (items != null) {
			this.items.addAll(items);
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		return new ReadOnlyIterator();
	}

	/**
	 * Returns the number of items in this list.
	 * 
	 * @return	The number of items in this list.
	 */
	public int size() {
		return items.size();
	}
	
	/**
	 * Returns the item at the given index.
	 * 
	 * @param index	The index of the item to retrieve.
	 * 
	 * @return The item at the given index.
	 */
	public abstract T get(int index);
	
	/**
	 * Simple implementation of a read only iterator to return iterations over the
	 * elements in this list.
	 */
	private class ReadOnlyIterator implements Iterator<T> {
		
		/**
		 * The index of the item that will be returned in the next call
		 * to next.
		 */
		private int index = 0;
		
		@Override
		public boolean hasNext() {
			// size is checked on each call, so items added during iteration are seen.
			return index < size();
		}

		@Override
		public T next() {
			// Bounds are left to get, so calling next past the end behaves as get does for that
			// index.
			return get(index++);
		}

		@Override
		public void remove() {
			// Read only
			throw new RuntimeException("LedReadOnlyListIterator: Does not support remove");
		}
	}
	
	/**
	 * Generic list that holds a stack context used when
	 * resolving the data of the list.
	 */
	public static abstract class ContextList<T,S> extends LedList<T,S> {

		/**
		 * The context to pass the top level data to.
		 */
		private Context2 context;
		
		/**
		 * Return the context set by setContext.
		 */
		protected Context2 getContext() { return context;}
		
		/**
		 * Sets the context to use to pass the top level data to the methods
		 * that resolves string values.
		 * 
		 * @param context	The context.
		 */
		public void setContext(Context2 context) {
			// setContext must be called before any item is read from a ContextDataList, since
			// resolution uses this context's resolver.
			this.context = context;
		}
	}
	
	/**
	 * A list that contains LedData values, which are passed to a context
	 * when resolving the string to behind.
	 */
	public static abstract class ContextDataList<T> extends ContextList<T,LedData> {

		public ContextDataList(LedRuntime runtime, Collection<LedData> items)
		{
			addItems(items);
		}
		
		/**
		 * Returns the item specified by index after resolving it.
		 * 
		 * @param index	The index.
		 * 
		 * @return	The resolved value.
		 */
		protected LedData getContextData(int index) {
			// Items are resolved on every read, not cached, so the result depends on the context's
			// resolver at that time.
			return ScopedElement.resolveData(getItems().get(index), getContext().getResolver());
		}
	}
	
	/**
	 * A list of values with a single simple type.
	 * 
	 * @param <T>	The type of the list.
	 */
	public static class ValueList<T> extends LedList<T,T> {

		public ValueList(Collection<T> items) {
			super(items);
		}
		
		@Override
		public T get(int index) {
			return FileUtil.cast(getItems().get(index));
		}
	}
	
	/**
	 * A list that represents a list of instances of some object.
	 * This does not call getData on the contained objects, so it
	 * doesn't resolve string values in an instance tree.
	 * 
	 * @param <T>	The type of objects contained in this list.
	 */
	public static class ObjectList<T> extends LedList<T,T> {

		public ObjectList(Collection<T> items) {
			super(items);
		}
		
		@Override
		public T get(int index) {
			return FileUtil.cast(getItems().get(index));
		}
	}

	/**
	 * A list of LedData values.
	 */
	public static class LedDataList extends ContextDataList {

		public LedDataList(LedRuntime runtime, Collection items) {
			super(runtime, items);
		}
		
		@Override
		public Object get(int index) {
			return getLedData(index);
		}
		
		/**
		 * Return the item at the given index as a LedData.
		 * 
		 * @param index	The id of the element to return.
		 * 
		 * @return The LedData for the specified element.
		 */
		public LedData getLedData(int index) {
			return getContextData(index);
		}
	}
}
