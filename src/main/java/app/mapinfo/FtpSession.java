/*
 * Holds FTP connection settings and opens an Apache Commons Net FTPClient session in connect,
 * echoing protocol commands to standard output. When the port is null, as with the three-argument
 * constructor, the client's default port is used.
 */
package app.mapinfo;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpSession {
    public FTPClient client;
    public String host;
    public Integer port;
    public String username;
    public String password;

    public FtpSession(String host, Integer port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public FtpSession(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public boolean connect() throws IOException {
        // Every call replaces the client field with a new client.
        client = new FTPClient();
        // registro de comandos sin mostrar credenciales
        client.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
        if (port != null)
            client.connect(host, port.intValue());
        else
            client.connect(host);

        // The reply code from connect is checked. A non-positive reply disconnects and throws.
        // Otherwise the login result is returned, and false leaves the client connected but not
        // logged in.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
            throw new IOException("Exception in connecting to FTP Server");
        }
        return client.login(username, password);
    }
}
