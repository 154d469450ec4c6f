/*
 * Declares a package-visible SocketConnector field and a constructor with an empty body.
 */
package com.dorraren.ultimatefiletransfer.layer;

public class BlockingConnector {

	SocketConnector nonBlockingConnector;
	
	public BlockingConnector(SocketConnector nonBlockingConnector)
	{
	}
}
