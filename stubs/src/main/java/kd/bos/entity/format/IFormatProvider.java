/* Stand-in for the host platform: makes a java.text.Format from a user's format settings. */
package kd.bos.entity.format;

import java.text.Format;

public interface IFormatProvider {

	/** The format, or null when the settings lack the part it needs. */
	Format getFormat(FormatObject formatObject);
}
