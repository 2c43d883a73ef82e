package fr.zentelor.imageio.dicom;

import java.text.DateFormat;

/**
 *  Day correspond à une date. Encapsule la classe java.util.Date<p>
 */
 
public class Day extends java.util.Date
{
    public String toString() {
        return DateFormat.getDateInstance().format(this);
    }


    /**
     *  Constructeur
     */

    public Day() {
        this(new java.util.Date());
    }


   /**
     *  Constructeur à partir d'une date java
     *  @param d la date
     */

    public Day(java.util.Date d) {
        // Copies only the time value; later changes to d are not seen.
        super(d.getTime());
    }
}
