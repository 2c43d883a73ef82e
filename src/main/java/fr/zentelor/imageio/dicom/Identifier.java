package fr.zentelor.imageio.dicom;

/**
 * Query/retrieve identifier: the keys of a request, or one match of a C-FIND.
 * The model is 0 for patient root, 1 for study root, 2 for patient/study only.
 *
 * @see QueryRetrieveSCU
 */
public class Identifier
{
    static final String[] FIND_UID = {
	UID.PatientRootQueryRetrieveInformationModelFind,
	UID.StudyRootQueryRetrieveInformationModelFind,
	UID.PatientStudyOnlyQueryRetrieveInformationModelFind
    };
    static final String[] MOVE_UID = {
	UID.PatientRootQueryRetrieveInformationModelMove,
	UID.StudyRootQueryRetrieveInformationModelMove,
	UID.PatientStudyOnlyQueryRetrieveInformationModelMove
    };
    static final String[] GET_UID = {
	UID.PatientRootQueryRetrieveInformationModelGet,
	UID.StudyRootQueryRetrieveInformationModelGet,
	UID.PatientStudyOnlyQueryRetrieveInformationModelGet
    };

    public final int model;
    public final DataSet ds;

    public Identifier(int model, DataSet ds)
    {
	this.model = model;
	this.ds = ds;
    }

    public String toString()
    {
	return ds.toString();
    }
}
