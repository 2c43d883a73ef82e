/*
 * A single shared placeholder value that prints as "<?>".
 */
package fr.zentelor.imageio.dicom;

import java.io.Serializable;

public final class UnknownValue implements Serializable
{
    static UnknownValue instance = new UnknownValue();

    public final String toString()
    {
	return "<?>";
    }
}
