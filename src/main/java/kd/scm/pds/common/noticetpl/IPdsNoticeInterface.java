package kd.scm.pds.common.noticetpl;

/**
 * Builds the notice content from a template and a source bill.
 */
public interface IPdsNoticeInterface {

	/**
	 * The template's content filled with the source bill's values.
	 */
	String decorateContent(PdsNoticeTplContext context);
}
