/*
 * Renders each log record as one CRLF-terminated line of timestamp, current thread id, level and
 * message.
 */
package hr.taltalix.fiskal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
  
  @Override
  public String format(LogRecord record) {
    // Created per call since SimpleDateFormat is not thread-safe; S prints unpadded milliseconds.
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S ");
    Date date = new Date(record.getMillis());
    String strDate = formatter.format(date);
    return strDate + " #" + Thread.currentThread().getId() + " " + record.getLevel().toString() + ": " + formatMessage(record) + "\r\n";
  }

}
