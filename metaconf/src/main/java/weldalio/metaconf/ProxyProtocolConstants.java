/*
 * Constants shared by client and server for the proxy protocol: a greeting pair exchanged on
 * connect, command codes written with writeInt before each request's arguments, and the result
 * codes of selecting an application.
 */
package weldalio.metaconf;

/**
 *  Some constants for the ConfigurationServer / ConfigurationManager proxy protocol.
 *  The greeting strings are sent through a DataOutputStream, all the numbers are sent via DataOutput.writeInt(). 
 */
 
public interface ProxyProtocolConstants {

    /**
     * The client compares the server's greeting with this exactly, and connect fails with "Remote
     * server is not a Metaconf server" on any mismatch.
     */
    public static final String SGREETING = "Yo, Metaconf client!";
    /**
     * The client writes this first on both the main socket and the back channel.
     */
    public static final String CGREETING = "Yo, Metaconf server!";
    /**
     * disconnect writes this before closing its sockets.
     */
    public static final int    CMD_BYE             = 0;
    public static final int    CMD_REMOVE          = 1;
    public static final int    CMD_GETNAME         = 2;
    public static final int    CMD_GETCLASSNAME    = 3;
    public static final int    CMD_GETDESCRIPTION  = 4;
    public static final int    CMD_KEYS            = 5;
    public static final int    CMD_RESETTODEFAULTS = 6;
    public static final int    CMD_DESTROY         = 7;
    public static final int    CMD_WRITE           = 8;
    public static final int    CMD_SETCONFIG       = 9;
    public static final int    CMD_GETCONFIG       = 10;
    public static final int    CMD_LISTAPPS        = 11;
    public static final int    CMD_SELECTAPP       = 12;
    public static final int    CMD_GETAPPNAME      = 13;
    public static final int    CMD_PROCCALL        = 14;
    public static final int    CMD_FUNCCALL        = 15;
    public static final int    CMD_GETPROPERTY     = 16;
    /**
     * selectApp hands back the server's int unchanged; only RET_SELECTAPP_IOERR is produced
     * locally, when the exchange throws an IOException.
     */
    public static final int    RET_SELECTAPP_OK       = 0;
    public static final int    RET_SELECTAPP_IOERR    = 1;
    public static final int    RET_SELECTAPP_AUTH     = 2;
    public static final int    RET_SELECTAPP_NOTFOUND = 3;
    
}
