package kd.scm.pds.common.noticetpl;

/**
 * Gives the plug-in that fills a notice template.
 */
public class PdsNoticeTplFactory {

	/**
	 * The placeholder plug-in, which serves every template and source bill type.
	 */
	public static IPdsNoticeInterface getPdsNoticePluginInstance(PdsNoticeTplContext context) {
		return new PdsNoticeTplPlaceholderPlugin();
	}
}
