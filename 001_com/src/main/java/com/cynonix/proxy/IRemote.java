package com.cynonix.proxy;

/** 
 * Interface for all JProxy remote objects.<br>
 */

public interface IRemote {

}
