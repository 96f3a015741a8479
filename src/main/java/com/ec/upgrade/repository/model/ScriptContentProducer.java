package com.ec.upgrade.repository.model;

import java.io.IOException;

/**
 * Script content producer interface
 * 
 * 
 */
public interface ScriptContentProducer
{
    /**
     * Return script text.
     * 
     * @return script text
     */
    public StringBuilder produceScriptContent()
        throws IOException;

}
