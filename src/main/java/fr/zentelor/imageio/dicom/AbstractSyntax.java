package fr.zentelor.imageio.dicom;

import java.util.List;

/**
 * One presentation context: an abstract syntax with the transfer syntaxes proposed for it, and
 * the outcome of the negotiation.
 */
final class AbstractSyntax
{
    /**
     * Meaning of the presentation context result codes 0 to 4.
     */
    static final String[] REASONS = {
	"Acceptance",
	"User rejection",
	"No reason",
	"Abstract syntax not supported",
	"Transfer syntaxes not supported"
    };

    final int id;
    final String name;
    /**
     * UID Strings of the proposed transfer syntaxes.
     */
    final List ts;
    /**
     * Accepted transfer syntax, null until the context is accepted.
     */
    TransferSyntax selected_ts;
    int reason;
    /**
     * Set when the requester asks to take the SCP role for this SOP class (the SCP of a C-GET
     * sends its objects back on such contexts).
     */
    boolean scpRole;

    AbstractSyntax(int id, String name, List ts)
    {
	this.id = id;
	this.name = name;
	this.ts = ts;
    }
}
