package com.lornemex.javacv;

/**
 * The log-message interface. 
 */
public interface Logging
{
    /**
    ** Put a message to the log.
    **/
    void log(String msg);


    /**
    ** A log message prefixed with a tag.
    **/
    void logt(String msg);

    
    /**
    ** A log message that only appears when logging is enabled.
    **/
    void logc(String msg);
}
