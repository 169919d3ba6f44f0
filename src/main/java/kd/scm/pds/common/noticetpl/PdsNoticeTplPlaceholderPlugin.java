package kd.scm.pds.common.noticetpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fills the template's "content" by replacing each placeholder ${field} with the source bill's
 * value of that field as text, e.g. ${billno}; a dotted path reads through references, e.g.
 * ${org.name}, while ${org} gives the reference's id. Missing values give an empty text.
 */
public class PdsNoticeTplPlaceholderPlugin implements IPdsNoticeInterface {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");

	@Override
	public String decorateContent(PdsNoticeTplContext context) {
		String content = context.getNoticeTpl().getString("content");
		DynamicObject srcBill = context.getSrcBill();
		Matcher matcher = PLACEHOLDER.matcher(content);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String value = srcBill == null ? "" : srcBill.getString(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
