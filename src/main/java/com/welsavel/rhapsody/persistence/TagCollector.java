package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.persistence.tag.MessageTag;
import com.welsavel.rhapsody.persistence.tag.MessageTagVisitor;

/**
 * A {@code MessageTagVisitor} implementation that adds all tags
 * received via its {@code visit} method to the tag container
 * of a {@code Message}. 
 * 
 */
class TagCollector implements MessageTagVisitor {

	private final Message message;
	
	
	/**
	   * Create a new {@code TagCollector} with a reference
	   * to a {@code Message}. 
	   *
	   * @param message The {@code Message} that this {@code TagCollector}
	   *                is intended to access.
	   */
	TagCollector(Message message) {
		this.message = message;
	}
	
	
    /**
     * Add a {@code MessageTag} to the tag container inside {@code this.message}.
     * @param key    The {@code String} key identifying the {@code MessageTag}.
     * @param value  The {@code MessageTag} to be added to the tag container
     *               inside {@code this.message}.
     */
	public void visit(String key, MessageTag value) {
		Message.getTagContainer(message).put(key, value);
	}
    
}
