/*
 * Keeps in-memory counters for a service that handles several kinds of requests: one counter per
 * request kind, connected clients, issued JIRs, a tally per error code, timing of communication
 * and the last client seen. Every method is synchronized on the instance, so request handlers on
 * different threads can update it while another thread reads it. Values are read one at a time
 * through the getters, or all at once by toXml, which builds a STATS document, and toHtml, which
 * fills placeholders in a caller-supplied template. Reset zeroes the counters and the timing
 * average and empties the error table.
 */
package hr.taltalix.fiskal;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Klasa in-memory statistike aplikacije
 *
 */
public class Statistics {

    /**
     * Tally for one error code: how many times it was reported and when it was last reported;
     * incErrorCode sets both fields together.
     */
    private class ErrorStats {
        Long count;
        Date updated;
    }

    /**
     * Boxed counters; ++ and -- on a Long unbox, add and rebox, so these steps rely on the
     * synchronized methods to be atomic per instance.
     */
    private Long connectedClients = 0L,
                unknownRequest = 0L,
                racunRequest = 0L,
                prostorRequest = 0L,
                echoRequest = 0L,
                zastKodRequest = 0L,
                qrCodeRequest = 0L,
                napojnicaRequest = 0L,
                nacinPlacanjaRequest = 0L,
                jirs = 0L;

    /**
     * Error tally keyed by the error code string passed to incErrorCode; HashMap accepts a null
     * key, which is counted as its own entry.
     */
    private HashMap<String, ErrorStats> errorCodes = new HashMap<String, ErrorStats>();
    /**
     * Duration of the most recent call to setAverageCommElapsed, kept apart from the running sum
     * so it can be reported on its own.
     */
    private Long   lastCommElapsed     = 0L;
    /**
     * Despite the name, a running sum of durations since the last fold, not an average;
     * getAverageCommElapsed divides it by averageCommCount.
     */
    private Long   averageCommElapsed  = 0L;
    /**
     * Number of durations in averageCommElapsed; after a fold it restarts at 1, because the folded
     * mean then counts as one sample.
     */
    private Long   averageCommCount    = 0L;
    private String lastClient          = "";
    /**
     * Starts at construction time, so toXml and toHtml always have a date to format even before
     * any client is recorded.
     */
    private Date   lastClientTime      = new Date();


    /**
     * Reinicijalizira ukupne statistike aplikacije
     */
    public synchronized void Reset() {

        // Resets counters and the timing sum, but leaves lastCommElapsed, lastClient and
        // lastClientTime as they were.
        connectedClients = 0L;
        unknownRequest = 0L;
        racunRequest = 0L;
        jirs = 0L;
        prostorRequest = 0L;
        echoRequest = 0L;
        zastKodRequest = 0L;
        qrCodeRequest = 0L;
        napojnicaRequest = 0L;
        nacinPlacanjaRequest = 0L;
        averageCommElapsed = 0L;
        averageCommCount = 0L;

        errorCodes.clear();
    }

    /**
     * Povecava brojac zahtjeva nepoznatog formata
     */
    public synchronized void incUnknownRequestCount() {
        unknownRequest++;
    }

    /**
     * Povecava brojac zahtjeva za QR-kodom
     */
    public synchronized void incQRCodeRequestCount() {
        qrCodeRequest++;
    }

    /**
     * Povecava brojac zahtjeva za slanjem racuna
     */
    public synchronized void incRacunRequestCount() {
        racunRequest++;
    }

    /**
     * Povecava brojac JIR-ova
     */
    public synchronized void incJirCount() {
        jirs++;
    }

    /**
     * Povecava brojac spojenih klijenata
     */
    public synchronized void incConnectedClients() {
        connectedClients++;
    }

    /**
     * Smanjuje brojac spojenih klijenata
     */
    public synchronized void decConnectedClients() {
        connectedClients--;
    }

    /**
     * Povecava brojac zahtjeva za prostor
     */
    public synchronized void incProstorRequestCount() {
        prostorRequest++;
    }

    /**
     * Povecava brojac zahtjeva za provjerom aplikacije
     */
    public synchronized void incEchoRequestCount() {
        echoRequest++;
    }

    /**
     * Povecava brojac zahtjeva za slanjem zast. koda
     */
    public synchronized void incZastKodRequestCount() {
        zastKodRequest++;
    }

    /**
     * Povecava brojac zahtjeva za slanjem načina plaćanja
     */
    public synchronized void incNacinPlacanjaRequest() {
        nacinPlacanjaRequest++;
    }

    /**
     * Povecava brojac zahtjeva podataka o napojnici
     */
    public synchronized void incNapojnicaRequest() {
        napojnicaRequest++;
    }


    /**
     * Dodaje novi error,povecava brojac postojeceg i azurira vrijeme
     * @param errorCode Identifikacijski kod greske
     */
    public synchronized void incErrorCode(String errorCode) {
        long count = 0;
        ErrorStats err = null;
        // A code seen for the first time has no entry, so count stays 0 and err stays null; both
        // are filled in below.
        if(errorCodes.containsKey(errorCode) == true) {
            err = errorCodes.get(errorCode);
            count = err.count;
        }

        count++;
        // For a new code a fresh entry is created; for a known code the same object is updated in
        // place, and the put then rewrites the same mapping.
        if(err == null)
            err = new ErrorStats();
        err.count = count;
        err.updated = new Date();
        errorCodes.put(errorCode, err);
    }

    public synchronized void setAverageCommElapsed(long elapsed) {
        lastCommElapsed = elapsed;
        // Example: after 1000 calls of 10 ms the sum is 10000; a call with 1011 ms makes the count
        // 1001, so (10000 + 1011) / 1001 = 11 becomes the new sum with count 1, and a later 13 ms
        // gives 24 / 2 = 12.
        averageCommCount++;
        if(averageCommCount > 1000) {
            // Integer division truncates the folded mean, dropping any fraction of a millisecond.
            averageCommElapsed = (averageCommElapsed + elapsed) / averageCommCount;
            averageCommCount = 1L;
        } else {
            averageCommElapsed += elapsed; // Add to value and count the values
        }
    }

    public synchronized void setLastClient(InetSocketAddress client) {
        // InetAddress.toString gives the host name, a slash and the literal address, with an empty
        // host part when no name is known.
        lastClient = client.getAddress().toString();
        lastClientTime = new Date();
    }

    // Getters
    /**
     * Dohvaca broj zahtjeva nepoznatog formata
     * @return broj zahtjeva nepoznatog formata
     */
    public synchronized Long getUnknownRequestCount() {
        return unknownRequest;
    }

    /**
     * Dohvaca broj zahtjeva za slanjem racuna
     * @return broj zahtjeva za slanjem racuna
     */
    public synchronized Long getRacunRequestCount() {
        return racunRequest;
    }

    /**
     * Dohvaca broj JIR-ova
     * @return broj JIR-ova
     */
    public synchronized Long getJirCount() {
        return jirs;
    }
    /**
     * Dohvaca broj spojenih klijenata
     * @return broj spojenih klijenata
     */
    public synchronized Long getConnectedClients() {
        return connectedClients;
    }
    /**
     * Dohvaca broj zahtjeva za prostor
     * @return broj zahtjeva za prostor
     */
    public synchronized Long getProstorRequestCount() {
        return prostorRequest;
    }

    /**
     * Dohvaca broj zahtjeva za provjerom aplikacije
     * @return broj zahtjeva za provjerom aplikacije
     */
    public synchronized Long getEchoRequestCount() {
        return echoRequest;
    }

    /**
     * Dohvaca broj zahtjeva za slanjem zast. koda
     * @return broj zahtjeva za slanjem zast. koda
     */
    public synchronized Long getZastKodRequestCount() {
        return zastKodRequest;
    }
    /**
     * Dohvaca broj zahtjeva za slanjem QR-koda
     * @return broj zahtjeva za slanjem QR-koda
     */
    public synchronized Long getQrCodeRequest() {
        return qrCodeRequest;
    }

    /**
     * Dohvaca broj zahtjeva za slanjem napojnice
     * @return broj zahtjeva za slanjem napojnice
     */
    public synchronized Long getNapojnicaRequest() {
        return napojnicaRequest;
    }

    /**
     * Dohvaca broj zahtjeva za slanjem načina plaćanja
     * @return broj zahtjeva za slanjem načina plaćanja
     */
    public synchronized Long getNacinPlacanjaRequest() {
        return nacinPlacanjaRequest;
    }


    /**
     * Dohvaca tablicu errora
     * @return tablica errora
     */
    public synchronized HashMap<String, ErrorStats> getErrorCodeCount() {
        // Copies the map so callers can iterate without the lock, but the ErrorStats entries are
        // shared, so later increments show through them.
        return new HashMap<String, ErrorStats>(errorCodes);
    }

    public synchronized Long getAverageCommElapsed() {
        // The count is 0 only before the first timing or after Reset, when the sum is also 0, so
        // this path returns 0.
        if(averageCommCount > 0) {
            return averageCommElapsed / averageCommCount;
        }
        return averageCommElapsed;
    }

    public synchronized Long getLastCommElapsed() {
        return lastCommElapsed;
    }

    public synchronized String getLastClient() {
        return lastClient;
    }

    public synchronized Date getLastClientDate() {
        return lastClientTime;
    }

    // Overrides
    @Override
    public synchronized String toString() {

        return "";
    }

    public synchronized String toXml() {

        String newXml = "<STATS>";
        String errorTable = "<ERROR_TABLE>";
        Map.Entry<String, ErrorStats> pairs;
        ErrorStats err;

        // Error items are built first but appended after the other fields, so ERROR_TABLE is the
        // last child of STATS.
        for (Iterator<Map.Entry<String, ErrorStats>> it = errorCodes.entrySet().iterator(); it.hasNext(); ) {
            pairs = it.next();
            err = pairs.getValue();
            errorTable += "<ERROR_ITEM>"
                    +"<ERROR_ID>"+ pairs.getKey() +"</ERROR_ID>"
                    +"<ERROR_COUNT>"+ err.count +"</ERROR_COUNT>"
                    +"<ERROR_UPDATED>"+ err.updated.toString() +"</ERROR_UPDATED>"
                    +"</ERROR_ITEM>";
        }

        errorTable += "</ERROR_TABLE>";

        // A new formatter per call, since SimpleDateFormat keeps mutable state; it uses the
        // default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String clientTime = formatter.format(lastClientTime);

        newXml += "<RACUN_REQUEST_COUNT>"+ this.racunRequest.toString() +"</RACUN_REQUEST_COUNT>";
        newXml += "<RACUN_RESPONSE_COUNT>"+ this.jirs.toString() +"</RACUN_RESPONSE_COUNT>";
        newXml += "<PROSTOR_REQUEST_COUNT>"+ this.prostorRequest.toString() +"</PROSTOR_REQUEST_COUNT>";
        newXml += "<ECHO_REQUEST_COUNT>"+ this.echoRequest.toString() +"</ECHO_REQUEST_COUNT>";
        newXml += "<ZASTKOD_REQUEST_COUNT>"+ this.zastKodRequest.toString() +"</ZASTKOD_REQUEST_COUNT>";
        newXml += "<QRCODE_REQUEST_COUNT>"+ this.qrCodeRequest.toString() +"</QRCODE_REQUEST_COUNT>";
        newXml += "<NAPOJNICA_REQUEST_COUNT>"+ this.napojnicaRequest.toString() +"</NAPOJNICA_REQUEST_COUNT>";
        newXml += "<NACIN_PLACANJA_REQUEST_COUNT>"+ this.nacinPlacanjaRequest.toString() +"</NACIN_PLACANJA_REQUEST_COUNT>";
        newXml += "<UNKNOWN_REQUEST_COUNT>"+ this.unknownRequest.toString() +"</UNKNOWN_REQUEST_COUNT>";
        // Calling the getter is allowed here because synchronized locks are reentrant on the same
        // instance.
        newXml += "<AVERAGE_COMM_ELAPSED>"+ getAverageCommElapsed().toString() +"</AVERAGE_COMM_ELAPSED>";
        newXml += "<LAST_COMM_ELAPSED>"+ lastCommElapsed.toString() +"</LAST_COMM_ELAPSED>";
        newXml += "<LAST_CLIENT>"+ lastClient +"</LAST_CLIENT>";
        newXml += "<LAST_CLIENT_TIME>"+ clientTime +"</LAST_CLIENT_TIME>";
        newXml += "<LAST_COMM_ELAPSED>"+ lastCommElapsed.toString() +"</LAST_COMM_ELAPSED>";
        newXml += "<CONNECTED_CLIENTS>"+ connectedClients.toString() +"</CONNECTED_CLIENTS>";
        newXml += errorTable;
        newXml += "</STATS>";

        return newXml;
    }

    public synchronized String toHtml(String html) {

        String newHtml = null;
        String errorTable = "";
        Map.Entry<String, ErrorStats> pairs;
        ErrorStats err;

        // Builds one HTML table row per error code, to be inserted where the template holds
        // %ERROR_TABLE%.
        for (Iterator<Map.Entry<String, ErrorStats>> it = errorCodes.entrySet().iterator(); it.hasNext(); ) {
            pairs = it.next();
            err = pairs.getValue();
            errorTable += "<tr>"
                    +"<td>"+ pairs.getKey() +"</td>"
                    +"<td>"+ err.count.toString() +"</td>"
                    +"<td>"+ err.updated.toString() +"</td>"
                    +"</tr>";
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String clientTime = formatter.format(lastClientTime);

        // String.replace substitutes every occurrence literally; %LAST_CLIENT% cannot match inside
        // %LAST_CLIENT_TIME% because the latter has an underscore where the former has its closing
        // percent sign.
        newHtml = html.replace("%RACUN_REQUEST_COUNT%", this.racunRequest.toString());
        newHtml = newHtml.replace("%RACUN_RESPONSE_COUNT%", this.jirs.toString());
        newHtml = newHtml.replace("%PROSTOR_REQUEST_COUNT%", this.prostorRequest.toString());
        newHtml = newHtml.replace("%ECHO_REQUEST_COUNT%", this.echoRequest.toString());
        newHtml = newHtml.replace("%ZASTKOD_REQUEST_COUNT%", this.zastKodRequest.toString());
        newHtml = newHtml.replace("%QRCODE_REQUEST_COUNT%", this.qrCodeRequest.toString());
        newHtml = newHtml.replace("%NAPOJNICA_REQUEST_COUNT%", this.napojnicaRequest.toString());
        newHtml = newHtml.replace("%NACIN_PLACANJA_REQUEST_COUNT%", this.nacinPlacanjaRequest.toString());
        newHtml = newHtml.replace("%UNKNOWN_REQUEST_COUNT%", this.unknownRequest.toString());
        newHtml = newHtml.replace("%AVERAGE_COMM_ELAPSED%", getAverageCommElapsed().toString());
        newHtml = newHtml.replace("%LAST_COMM_ELAPSED%", lastCommElapsed.toString());
        newHtml = newHtml.replace("%LAST_CLIENT%", lastClient);
        newHtml = newHtml.replace("%LAST_CLIENT_TIME%", clientTime);
        newHtml = newHtml.replace("%LAST_COMM_ELAPSED%", lastCommElapsed.toString());
        newHtml = newHtml.replace("%CONNECTED_CLIENTS%", connectedClients.toString());
        // Placeholders absent from the template are ignored, and markers with no counterpart here
        // are left as they are.
        newHtml = newHtml.replace("%ERROR_TABLE%", errorTable);

        return newHtml;
    }
}
