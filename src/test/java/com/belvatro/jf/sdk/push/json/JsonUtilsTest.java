/*
 * Checks how JsonUtils binds JSON to MessageModel objects and maps and reads single keys,
 * including what it returns for unknown keys, broken array items and text that isn't JSON.
 */
package com.belvatro.jf.sdk.push.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvatro.jf.sdk.push.model.MessageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void bindsModelsByPropertyName() {
        // Fields are set from matching keys, and the unknown key is ignored. The number 4 comes
        // back as the string "4".
        MessageModel m = JsonUtils.bindData("{\"messageId\":\"m1\",\"_t\":\"title\",\"_tp\":4,\"unknown\":\"x\"}", MessageModel.class);
        assertEquals("m1", m.getMessageId());
        assertEquals("title", m.get_t());
        assertEquals("4", m.get_tp());

        // The third item is a string, not an object, so it is dropped and two models remain. Text
        // that isn't JSON gives null.
        List<MessageModel> list = JsonUtils.bindDataList("[{\"_c\":\"a\"},{\"_c\":\"b\"},\"broken\"]", MessageModel.class);
        assertEquals(2, list.size());
        assertEquals("b", list.get(1).get_c());
        assertNull(JsonUtils.bindDataList("not json", MessageModel.class));
    }

    @Test
    public void readsKeys() {
        // Lookup ignores case, since "Code" is found for "code". Input starting with a space gives
        // null.
        assertEquals("3", JsonUtils.getValue("{\"Code\":3}", "code"));
        assertNull(JsonUtils.getValue(" {\"code\":3}", "code"));

        Map map = JsonUtils.bindDataToModel("{\"code\":\"0\",\"msg\":\"m\",\"message\":\"ok\",\"data\":\"d\"}");
        assertEquals("0", map.get("code"));
        assertEquals("ok", map.get("message"));
        assertEquals("d", map.get("data"));
        // A JSON object with only a code gives null, not a map.
        assertNull(JsonUtils.bindDataToModel("{\"code\":\"0\"}"));
    }
}
