/*
 * Receives parse warnings as a type key plus message.
 */
package fr.zentelor.imageio.dicom;

interface DicomWarningListener {

	void warning(String type, String msg);

}
