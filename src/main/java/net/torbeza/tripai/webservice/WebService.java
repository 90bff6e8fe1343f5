/*
 * Sends requests described by a WebServiceParam over HttpURLConnection and blocks the caller until
 * the reply is read. call writes a multipart/form-data POST body by hand. The body has one part
 * per text field, then one part per file, then a closing boundary. call parses the XML reply into
 * a DataSet through Utils, and any exception gives a DataSet with code -1 instead. callXml issues
 * a GET to the param's URL and returns the raw body, or null on any exception.
 */
package net.torbeza.tripai.webservice;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import net.torbeza.tripai.utility.DataSet;
import net.torbeza.tripai.utility.Utils;

public class 	WebService {

	public DataSet call(WebServiceParam wsParam) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(wsParam.getUrl());
                conn = (HttpURLConnection)url.openConnection();

                // Fixed boundary marker; if these bytes occur inside a field value or file, the
                // server will split the body there.
                String boundary = "----------" + "abcd" + "21" + "efg" + "1234" + "hijkl" + "32" + "mn" + "3" + "23" + "opq";
                // Each part opens with CRLF, two dashes and the boundary; the closing marker adds
                // two more dashes after it.
                String separatorForContent = "\r\n--" + boundary + "\r\n";
                String separatorForData = "\r\n--" + boundary + "\r\n";
                String separatorForResult = "\r\n--" + boundary + "--" + "\r\n";

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // The boundary named here must match the one written between parts, or the server
                // cannot find the parts.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);


                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                for ( int i=0; i<wsParam.size(); i++ ) {
                    dos.writeBytes(separatorForContent);
                    // writeBytes keeps only the low byte of each char, so keys and file names must
                    // be ASCII, while values are sent as UTF-8 bytes.
                    dos.writeBytes("Content-Disposition:form-data; name=\"" + wsParam.key(i) + "\"" + "\r\n");
                    // The blank line ends the part headers; the content follows directly.
                    dos.writeBytes("\r\n");
                    dos.write(wsParam.value(i).getBytes(Charset.forName("UTF-8")));
                }

                for ( int i=0; i<wsParam.fileSize(); i++ ) {
                    dos.writeBytes(separatorForData);
                    dos.writeBytes("Content-Disposition:form-data; name=\"" + wsParam.fileKey(i) + "\"; filename=\"" + wsParam.fileName(i) + "\"\r\n" );
                    // Every file part is labeled as a JPEG, whatever its name or bytes.
                    dos.writeBytes("Content-Type:image/jpeg" + "\r\n");
                    dos.writeBytes("\r\n");
                    dos.write(wsParam.file(i));
                }

                dos.writeBytes(separatorForResult);
                dos.flush();
                // Closing the output finishes the request body before the response is requested.
                dos.close();

                // HttpURLConnection throws here on an error status such as 404, which sends
                // control to the catch.
                InputStream is = conn.getInputStream();
                String str = Utils.inputStreamToString(is);
                is.close();

        		return Utils.xmlToSet(str);
            } catch ( Exception e ) {
                // Closes the connection with any stream left open by the failed write or read.
                if (conn != null) conn.disconnect();
		    	DataSet ds = new DataSet();
		    	// Code -1 is how callers tell a failed request from a parsed reply.
		    	ds.setCode(-1);
		    	return ds;
            }
    }
    public String callXml(WebServiceParam wsParam) {
        try {
            URL url = new URL(wsParam.getUrl());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Only the URL is used; keys, values and files in the param are not sent.
            conn.setRequestMethod("GET");

            InputStream is = conn.getInputStream();
            String str = Utils.inputStreamToString(is);
            is.close();
            return str;
        } catch ( Exception e ) {
            return null;
        }
    }

}
