/*
 * Adds ICSID and ICStateNum to the session's client; MyGradesActivity sends both in each term's
 * form post.
 */
package solmelor.mygrades;

import org.apache.http.impl.client.DefaultHttpClient;

import solmelor.tools.Session;

public class QuestSession extends Session {
    public String ICSID;
    public String ICStateNum;

    public QuestSession(DefaultHttpClient _client, String _ICSID,
            String _ICStateNum) {
        super(_client);
        this.ICSID = _ICSID;
        this.ICStateNum = _ICStateNum;
    }
}
