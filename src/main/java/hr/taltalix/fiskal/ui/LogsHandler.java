/*
 * Serves the log viewer: the logs.html page, a list of log files, and chunks of a chosen log read
 * by byte position. A URI with "dir" lists files through getLogFiles. A URI with "read" takes
 * file, fpos and lines from the parameters map and returns up to that many lines through
 * getFileLines. Any other URI gets the page. Each chunk ends with a POS element holding the file
 * length, which a client can send back as fpos to continue from there.
 */
package hr.taltalix.fiskal.ui;

import hr.taltalix.fiskal.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class LogsHandler extends AbstractHttpHandler {

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException {
		return null;
	}

	@Override
	protected byte[] prepareResponse(byte[] response) {
		return response;
	}

	@Override
	protected byte[] createResponse(String uri)  throws IOException{
		// "dir" is tested before "read", so a URI containing both gets the listing.
		if(uri.toLowerCase().indexOf("dir") >= 0)
			return getLogFiles().getBytes();
		if(uri.toLowerCase().indexOf("read") >= 0){
			String fileName;
			String strFPos;
			String strLines;
			long fpos;
			int lines;
			
			String emptyFile = "<FILE></FILE>";
			
			// With no parameters, no file name, or a lines value of zero or less, an empty FILE
			// element is returned. A non-numeric lines or fpos throws NumberFormatException out of
			// this method.
			if(parameters != null){
				fileName = (String) parameters.get("file");
				strFPos = (String) parameters.get("fpos");
				strLines = (String) parameters.get("lines");
				
				if(fileName == null)
					return emptyFile.getBytes();			
				lines = 0;
				// An fpos of -1, the default, means reading the last lines of the file.
				fpos = -1;

				if(strLines != null) 
					lines = Integer.parseInt(strLines);
				
				if(lines <= 0)
					return emptyFile.getBytes();

				
				if(strFPos != null)
					fpos = Long.parseLong(strFPos);
				
				
				return getFileLines(fileName, fpos, lines).getBytes();
			}
			return emptyFile.getBytes();
		}
		return createResponseFromFile("logs.html");
	}

	/**
	 * Keeps names with ".log" after the first character and no ".lck", and of those only names
	 * containing "proxy" or "request". If the directory cannot be listed, the exception is
	 * swallowed and an empty DIR is returned.
	 */
	private String getLogFiles(){
		File folder;
		File[] listOfFiles;
		String fname;
		
		String newHtml = "<DIR>";
		try {
      
	        folder = new File(AppContext.getLogDir()+".");
	        listOfFiles = folder.listFiles();
	 
	        // Files are sorted by path, so names come out in lexicographic order.
	        Arrays.sort(listOfFiles); 
	        
	        for (int i = 0; i < listOfFiles.length; i++){
	            if (listOfFiles[i].isFile()){
	                fname = listOfFiles[i].getName();
	                if(fname.indexOf(".log") > 0 && fname.indexOf(".lck") < 0){
	                	if(fname.indexOf("proxy") < 0 && fname.indexOf("request") < 0)
	                		continue;
	                    newHtml += "<FILE>"+fname+"</FILE>";
	                }
	            } 
	        }            
		}catch(Exception e){ }
		newHtml += "</DIR>";
		return newHtml;
	}
	
	private String getFileLines(String fileName, long fpos, int lines){
	
		String newHtml = "<FILE>";
		
		RandomAccessFile file = null;
		String line;
		long flen = 0;
		
		try {
			// only plain file names inside the log directory
			fileName = new File(fileName).getName();
	        // The log directory is used directly as a prefix, so it must end with a path
	        // separator.
	        file = new RandomAccessFile(AppContext.getLogDir()+fileName, "r");
			flen = file.length();
	        // Scans backwards from the last byte, counting newlines; at the lines-th newline the
	        // pointer is set just past it. Each readByte moves the pointer forward, so fpos is
	        // decremented and the pointer seeked back. Example: with lines=2 and "a\nb\nc\n"
	        // (length 6), the bytes at 5 and 3 are counted, the seek goes to 4, and only "c" is
	        // read. If the start of the file comes first, reading begins at offset 0.
	        if(fpos == -1){
	        	fpos = flen -1;
	        	file.seek(fpos);
	        	byte readByte;
	        	for(int i = -1*lines; i < 0 && fpos > 0; ){
	        		try{
	        			readByte = file.readByte();
	        			fpos--;
	        			file.seek(fpos);
	        		}catch(IOException e){
	        			break;
	        		}
	        		// the lines start after the last newline counted
	        		if(readByte == 0xA && ++i == 0) file.seek(fpos + 2);
	        	}
	        }else{
	        	file.seek(fpos);
	        }

	        // readLine turns each byte into one char, so multi-byte text arrives as separate
	        // characters; null at end of file ends the chunk early.
	        for(int i = 0; i < lines; i++){
	        	try{
	        		line = file.readLine();
	        		if(line == null)
	        			break;
	        	}catch(IOException e){
	        		break;
	        	}
	        	newHtml += "<LINE>"+ escape(line)+"</LINE>";	
	        }
		}catch(Exception e){
		}finally{
			try { if(file != null) file.close(); } catch(IOException e){ }
		}
		// POS is the length measured when the file was opened, or 0 if it could not be opened.
		newHtml +="<POS>"+flen+"</POS>";
		newHtml +="</FILE>";
		
		return newHtml; 
	}
	
	
    /**
     * Turns & into an entity and <, > and " into percent codes, so a log line cannot open or close
     * elements in the response.
     */
    private static String escape(String s){
    	String retVal = s;
    	retVal = retVal.replace("&", "&amp;");
    	retVal = retVal.replace("<", "%3C");
    	retVal = retVal.replace(">", "%3E");
    	retVal = retVal.replace("\"", "%22");
        return retVal;
    }
	
}
