/*
 * Collects warnings as code and message pairs in the order they are added. dump replays them to a
 * DicomWarningListener. The constructor creates the list, so add works straight away.
 */
package fr.zentelor.imageio.dicom;

import java.util.ArrayList;

final class Warnings
{
    private ArrayList warnings;

    final void add (String code, String message)
    {
	warnings.add(new Warning(code, message));
    }

    final boolean hasSome ()
    {
	return warnings.size() != 0;
    }

    final void dump (DicomWarningListener out)
    {
	int n, i;
	n = warnings.size();
	// dump does not clear the list, so a second dump repeats every warning.
	for (i = 0;  i < n;  ++i) {
	    Warning warning = (Warning) warnings.get(i);
	    out.warning(warning.code, warning.message);
	}
    }

    private final void initialize()
    {
	warnings = new ArrayList();
    }

    Warnings()
    {
	initialize();
    }

    private static class Warning
    {
	String code, message;

	Warning (String code, String message)
	{
	    this.code = code;
	    this.message = message;
	}
    }
}
