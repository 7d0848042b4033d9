package com.cyteno.plusmesh.data;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads sUrl[0] into the PDFs folder of the app's external files directory, saving it under
 * fileName, and reports through the DownloadComplete callback.
 */
public class DownloadClass extends AsyncTask<String, Integer, String> {

	public static interface DownloadComplete{
		void onCompletion(Boolean status);
	};
	
    private Context context;
    private String fileName;
    private DownloadComplete complete;
    /**
     * Must be set before execute, because it names the output file.
     */
    public void setFileName(String fileName){
        this.fileName = fileName;
    }
    
    public String getFileName(){        // getter method to return fileName
        return this.fileName;
    }
    
    public DownloadClass(Context context, DownloadComplete complete) {
        this.context = context;
        this.complete = complete;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        File file = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
            	// A non-200 response reports a failure, returns this message and writes no file.
            	complete.onCompletion(false);
            	return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            File directory = context.getExternalFilesDir(null);
            File pdfDir = new File(directory, "/PDFs");
            // Creates only the last folder level. An existing folder is left as it is.
            pdfDir.mkdir();
            // An existing file with the same name is overwritten.
            file = new File(pdfDir, fileName);
            output = new FileOutputStream(file);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    break;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                   publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            // Success is reported once the file is complete and closed. A cancelled download is
            // removed and reported as a failure.
            output.close();
            if (isCancelled()) file.delete();
            complete.onCompletion(!isCancelled());
        } catch (Exception e) {
            // A part of the file is removed, so loadPDF does not take it for the guide next time.
            if (file != null) file.delete();
        	complete.onCompletion(false);
            // The returned string is error text. A null return means the download succeeded.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
