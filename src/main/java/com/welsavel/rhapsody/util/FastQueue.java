package com.welsavel.rhapsody.util;

import java.util.NoSuchElementException;

/**
 * Thread-safe FIFO queue backed by a circular array that grows and shrinks as needed. {@link #pop()} waits while
 * the queue is empty.
 * 
 */
public class FastQueue {

	private static final int DEFAULT_CAPACITY = 10;

	private int size;
	private int capacity;
	private int initialCapacity;
	private int head;

	private Object[] elements;

	private final Object lock;

	/**
	 * Creates a FastQueue with the default starting capacity.
	 */
	public FastQueue() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Creates a FastQueue with a custom starting capacity.
	 * 
	 * @param capacity
	 *            initial capacity
	 */
	public FastQueue(int capacity) {
		size = 0;

		head = 0;
		lock = new Object();
		this.capacity = capacity;
		initialCapacity = capacity;

		elements = new Object[this.capacity];
	}

	/**
	 * Get number of elements in queue.
	 * 
	 * @return number of elements in queue
	 */
	public int getSize() {
		synchronized (lock) {
			return this.size;
		}
	}

	/**
	 * Check if queue is empty.
	 * 
	 * @return {@code true} if queue is empty (no elements), {@code false} there is at least one element
	 */
	public boolean isEmpty() {
		synchronized (lock) {
			return (this.size == 0);
		}
	}

	/**
	 * This operation adds one element at the end of the array. It may cause resizing.
	 * 
	 * @param obj
	 *            object to add
	 */
	public void push(Object obj) {
		synchronized (lock) {
			if (this.size == this.capacity) {
				this.grow();
			}
			this.elements[(this.head + this.size) % this.capacity] = obj;
			this.size++;

			lock.notifyAll();
		}
	}

	/**
	 * This operation pops an element at the beginning of the array. It may cause resizing.
	 * 
	 * @return popped element
	 * @throws InterruptedException
	 *             will be thrown in case of interruption, note that waiting is happen if the array is empty
	 */
	public Object pop() throws InterruptedException {
		synchronized (lock) {
			while (this.size == 0) {
				lock.wait();
			}
			this.size--;
			Object obj = this.elements[this.head];
			this.head = (this.head + 1) % this.capacity;

			if (this.capacity > this.initialCapacity && this.size < (this.capacity / 4)) {
				this.shrink();
			}

			return obj;
		}
	}

	/**
	 * Check the first object in array.
	 * 
	 * @return first object in array
	 * @throws NoSuchElementException
	 *             if queue is empty (no elements)
	 */
	public Object peek() {
		synchronized (lock) {
			if (this.size == 0) {
				throw new NoSuchElementException(decodeString(""));
			}

			return this.elements[this.head];
		}
	}

	private void grow() {
		int newCapacity = this.capacity << 1;
		Object[] tmp = new Object[newCapacity];
		for (int i = 0; i < this.size; i++) {
			tmp[i + this.head] = this.elements[(i + this.head) % this.capacity];
		}

		this.capacity = newCapacity;
		this.elements = tmp;
	}

	private void shrink() {
		int newCapacity = this.capacity >> 1;

		Object[] tmp = new Object[newCapacity];

		for (int i = 0; i < this.size; i++) {
			tmp[(i + this.head) % newCapacity] = this.elements[(i + this.head) % this.capacity];
		}

		this.capacity = newCapacity;
		this.elements = tmp;
		this.head = this.head % newCapacity;
	}

	// Reverses the rotating XOR applied to the stored strings.
	private static String decodeString(String original) {
		if (original.length() == 0) return original;
		char[] chars = original.toCharArray();
		int i = 0;
		do {
			int xorValue;
			switch (i % 5) {
			case 0:
				xorValue = 93;
				break;
			case 1:
				xorValue = 80;
				break;
			case 2:
				xorValue = 96;
				break;
			case 3:
				xorValue = 34;
				break;
			default:
				xorValue = 90;
				break;
			}
			chars[i] = (char) (chars[i] ^ xorValue);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
