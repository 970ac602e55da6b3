/*
 * Fills a LyricsResult from an XML response by tracking which section (head, body or song) the
 * parser is in. Each text element is copied into the matching object through copyProperty. Tag
 * names other than those three leave the current section unchanged.
 */
package jp.co.zennedor.lyrimokit;

class LyricsXmlParser extends XmlResponseParser implements ResponseParser {

	private enum POSITION { HEAD,BODY,SONG }
	private POSITION pos;
	private LyricsResult result = new LyricsResult();

	public LyricsXmlParser() {}
	
    @Override
    public RestResult getResult() {
    	return result;
    }

	@Override
	protected boolean onStartTag(String name) throws ResponseParseError {
		try {
			// Matching ignores case; for any other tag name the previous section stays in effect.
			pos = POSITION.valueOf(name.toUpperCase());
		} catch (IllegalArgumentException ignored) { }
		return false;
	}

	@Override
	protected boolean onText(String name, String description) throws ResponseParseError {
		// Text that appears before any section tag is dropped.
		if (pos != null) {
			switch (pos) {
			case HEAD:
				copyProperty(result.getHead(), name, description);
				break;
			case BODY:
				copyProperty(result, name, description);
				break;
			case SONG:
				copyProperty(result.getSong(), name, description);
				break;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	protected boolean onEndTag(String name) throws ResponseParseError {
		// Closing a song returns to BODY, so the song's later siblings go onto the result itself;
		// other end tags leave the section unchanged.
		POSITION position = POSITION.BODY;
		try {
			position = POSITION.valueOf(name.toUpperCase());
		} catch (IllegalArgumentException ignored) { }
		switch (position) {
		case SONG:
			pos = POSITION.BODY;
			break;
		default:
			break;
		}
		return false;
	}

}
