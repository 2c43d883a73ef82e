/*
 * Holds the DICOM UID strings this package uses: SOP classes, query/retrieve models, transfer
 * syntaxes and its own record and implementation class UIDs. It also builds fresh UIDs. createUID
 * puts together a fixed root, Plugin.getSerial(), one of the three magic numbers and a millisecond
 * stamp. The only state is lasttime, which all callers share; it is read and written only inside
 * createUID, under the class lock.
 */
package fr.zentelor.imageio.dicom;

final class UID
{
    static final String VerificationSOPClass = "1.2.840.10008.1.1";
    static final String DicomApplicationContext = "1.2.840.10008.3.1.1.1";
    static final String MediaStorageDirectoryStorage  = "1.2.840.10008.1.3.10";
    static final String HardCopyColorImageStorage = "1.2.840.10008.5.1.1.30";
    static final String HardCopyGrayscaleImageStorage = "1.2.840.10008.5.1.1.29";
    static final String ComputedRadiographyImageStorage = "1.2.840.10008.5.1.4.1.1.1";
    static final String DigitalXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.1";
    static final String DigitalXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.1.1";
    static final String DigitalMammographyImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.2";
    static final String DigitalMammographyImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.2.1";
    static final String DigitalIntraOralXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.3";
    static final String DigitalIntraOralXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.3.1";
    static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
    static final String Retired_UltraSoundMultiFrameImageStorage = "1.2.840.10008.5.1.4.1.1.3";
    static final String UltraSoundMultiFrameImageStorage = "1.2.840.10008.5.1.4.1.1.3.1";
    static final String MRImageStorage = "1.2.840.10008.5.1.4.1.1.4";
    static final String Retired_NuclearMedicineImageStorage = "1.2.840.10008.5.1.4.1.1.5";
    static final String Retired_UltraSoundImageStorage = "1.2.840.10008.5.1.4.1.1.6";
    static final String UltraSoundImageStorage = "1.2.840.10008.5.1.4.1.1.6.1";
    static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
    static final String MFSingleBitSecondaryCaptureImageStorage  = "1.2.840.10008.5.1.4.1.1.7.1";
    static final String MFGrayscaleByteSecondaryCaptureImageStorage  = "1.2.840.10008.5.1.4.1.1.7.2";
    static final String MFGrayscaleWordSecondaryCaptureImageStorage  = "1.2.840.10008.5.1.4.1.1.7.3";
    static final String MFTrueColorSecondaryCaptureImageStorage  = "1.2.840.10008.5.1.4.1.1.7.4";
    static final String XRayAngiographicImageStorage = "1.2.840.10008.5.1.4.1.1.12.1";
    static final String XRayRadiofluoroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.12.2";
    static final String XRayAngiographicBiPlaneImageStorage = "1.2.840.10008.5.1.4.1.1.12.3";
    static final String NuclearMedicineImageStorage = "1.2.840.10008.5.1.4.1.1.20";
    static final String VLEndoscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.1";
    static final String VLMicroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.2";
    static final String VLSlideCoordinatesMicroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.3";
    static final String VLPhotographicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.4";
    static final String PositronEmissionTomographyImageStorage = "1.2.840.10008.5.1.4.1.1.128";
    static final String RTImageStorage = "1.2.840.10008.5.1.4.1.1.481.1";
    static final String RTDoseStorage = "1.2.840.10008.5.1.4.1.1.481.2";
    static final String PatientRootQueryRetrieveInformationModelFind  = "1.2.840.10008.5.1.4.1.2.1.1";
    static final String PatientRootQueryRetrieveInformationModelMove  = "1.2.840.10008.5.1.4.1.2.1.2";
    static final String PatientRootQueryRetrieveInformationModelGet   = "1.2.840.10008.5.1.4.1.2.1.3";
    static final String StudyRootQueryRetrieveInformationModelFind = "1.2.840.10008.5.1.4.1.2.2.1";
    static final String StudyRootQueryRetrieveInformationModelMove = "1.2.840.10008.5.1.4.1.2.2.2";
    static final String StudyRootQueryRetrieveInformationModelGet  = "1.2.840.10008.5.1.4.1.2.2.3";
    static final String PatientStudyOnlyQueryRetrieveInformationModelFind = "1.2.840.10008.5.1.4.1.2.3.1";
    static final String PatientStudyOnlyQueryRetrieveInformationModelMove = "1.2.840.10008.5.1.4.1.2.3.2";
    static final String PatientStudyOnlyQueryRetrieveInformationModelGet  = "1.2.840.10008.5.1.4.1.2.3.3";
    static final String ImplicitLittleEndianTS = "1.2.840.10008.1.2";
    static final String ExplicitLittleEndianTS = "1.2.840.10008.1.2.1";
    static final String ExplicitBigEndianTS = "1.2.840.10008.1.2.2";
    /**
     * Ends in a dot, so JPEGBaseline_1TS and JPEGExtended_2_4TS start with it, while a UID such as
     * ExplicitLittleEndianTS does not.
     */
    static final String JPEG_prefix = "1.2.840.10008.1.2.4.";
    static final String JPEGBaseline_1TS = "1.2.840.10008.1.2.4.50";
    static final String JPEGExtended_2_4TS = "1.2.840.10008.1.2.4.51";
    static final String RLECompressionTS = "1.2.840.10008.1.2.5";
    /**
     * These two share the root that createUID uses. Generated UIDs add the serial, the magic and
     * the stamp after that root, which gives them more components than these fixed values.
     */
    static final String MyPrivateRecordUID = "1.2.826.0.1.3680043.2.228.0.1";
    static final String MyImplementationClassUID = "1.2.826.0.1.3680043.2.228.0.2";
 
    /**
     * Passed to createUID as typeMagic. The value becomes the component after the serial, so a
     * generated UID records whether it names an SOP instance, a study or a series.
     */
    static final int SOPInstanceMagic   = 1;
    static final int StudyInstanceMagic = 2;
    static final int SeriesInstanceMagic= 3;
    
    /**
     * Last stamp handed out by createUID, starting at 0. It is static, so every caller in the
     * process draws from the same sequence.
     */
    static long lasttime;

    /**
     * A new UID under this product's root, from the serial number, the type magic and a time in
     * milliseconds that lasttime keeps strictly increasing; at most 62 characters.
     */
    static final synchronized String createUID( int typeMagic )
    {
	// Falls back to lasttime + 1 when the clock has not moved on or has gone back. For example,
	// two calls in millisecond 1000 get 1000, then max(1001, 1000) = 1001. Under bursts the stamps
	// can run ahead of the real clock. Because the method is static synchronized, this
	// read-modify-write cannot interleave across threads.
	lasttime = Math.max(lasttime + 1, System.currentTimeMillis());
	// With typeMagic StudyInstanceMagic the result reads root + serial + ".2." + stamp, in that
	// component order.
	return "1.2.826.0.1.3680043.2.228." + Plugin.getSerial() + "." + typeMagic + "." + lasttime;
    }
}
