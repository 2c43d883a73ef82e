package fr.zentelor.imageio.dicom;

import java.text.DateFormat;
import java.util.Date;

/** Represent the DICOM Time value representation.
 */
public class Time extends Date {
    public String toString() {
        return DateFormat.getTimeInstance().format(this);
    }

    /** Builds a DICOM Time corresponding to the current time
     */
    public Time() {
        this(new Date());
    }

    /** Builds a DICOM Time corresponding to the supplied Date/Time
     * @param date the corresponding Date/Time
     */
    public Time(Date date) {
        super(date.getTime());
    }
}
