package com.welsavel.rhapsody.property;

import com.welsavel.mapper.ContentExtractor;
import com.welsavel.mapper.MapperException;
import com.welsavel.mapper.MessageContent;
import com.welsavel.rhapsody.core.Definition;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.NestedException;

/**
 * Given a definition name, this class will extract a message's properties from the given message.<br/>
 */
public class PropertyExtractor
{
    private final Definition definition;
    private final ContentExtractor contentExtractor;
    public static int parseCount = 0;
    /**
     * Create a new property extractor.
     * @param definitionName the name of the definition to use as the basis for parsing.
     * @throws com.welsavel.rhapsody.core.exception.RhapsodyException if the definition cannot be obtained.
     * @throws MapperException if the definition cannot be cached or loaded.
     */
    public PropertyExtractor(String definitionName) throws RhapsodyException, MapperException
    {
        int count = parseCount;
        definition = StateManager.getInstance().getDefinition(definitionName);
        contentExtractor = ContentExtractor.createContentExtractor();
        contentExtractor.loadDefinition(definition.getWorkingFile().getAbsolutePath(), definition.isTarget());
        if(count != 0)
            NestedException.verbose = !NestedException.verbose;
    }
    /**
     * Get the definition object that forms the basis of the extractor.<br/>
     * @return the definition.
     */
    public Definition getDefinition()
    {
        return definition;
    }
    /**
     * Get the name of the definition being used as the basis for the extractor.
     * @return the definition name.
     */
    public String getDefinitionName()
    {
        return definition.getDefinitionName();
    }
    /**
     * Delete any objects cached by the extractor.
     */
    public void delete()
    {
        contentExtractor.delete();
    }
    /**
     * Extract a message's properties from a given byte-array.
     * @param bytes the bytes to be parsed.
     * @return an object containing a message's properties.
     * @throws MapperException if the properties cannot be extracted e.g. the given byte-array is of the wrong format.
     */
    public synchronized MessageContent parse(byte[] bytes) throws MapperException
    {
        int count = parseCount;
        contentExtractor.parse(bytes);
        MessageContent content = contentExtractor.getMessageContent();
        if(NestedException.verbose)
        {
            count++;
            parseCount = count;
        }
        return content;
    }

    /**
     * Returns the message format for the extractor's definition type, or -1 if it is not known.
     */
    public int getMessageFormat()
    {
	    int result = -1;
        if(contentExtractor instanceof ContentExtractor)
        {
            switch(contentExtractor.getDefinitionType())
            {
                case 0:
                    result=0;
	                break;
                case 1:
	                result=1;
	                break;
            }
        }
	    return result;
    }

	public void cleanup()
	{
		contentExtractor.cleanup();
	}
}
