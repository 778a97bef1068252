package com.welsavel.mapper;

/**
 * Implementation of content extractor.
 */
public class ContentExtractor {

    /**
     * Message content
     */
    private MessageContent content;
    private Definition definition;

    /**
     * Private constructor - force to use factory.
     */
    private ContentExtractor() {}

    /**
     * Loads definition file that defines messages for parsing.
     *
     * @param definitionFile path to definition file
     * @param isSource passed on to {@link Definition#loadDefinition}
     * @throws MapperException if definition can't be loaded
     */
    public synchronized void loadDefinition(String definitionFile, boolean isSource) throws MapperException {
        definition = new Definition();
        definition.loadDefinition(definitionFile, isSource);
    }

    /**
     * Parses specified message data.
     *
     * @param messageData message data
     * @throws MapperException if data couldn't be parsed with definition
     */
    public synchronized String parse(byte[] messageData) throws MapperException {
        content = definition.parse(messageData);
        return content.getName();
    }

    /**
     * Gets content of message previous parsed by this extractor.
     *
     * @return mesage content
     */
    public MessageContent getMessageContent() {
        return content;
    }

    /**
     * Does nothing.
     */
    public synchronized void delete() {
    }

    public int getDefinitionType() {
        return definition.getDefinitionType();
    }

    /**
     * Creates new content extractor.
     *
     * @return content extractor
     */
    public static ContentExtractor createContentExtractor() {
        return new ContentExtractor();
    }

    public void cleanup() {
        content = null;
    }

}
