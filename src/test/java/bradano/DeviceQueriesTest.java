package bradano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 6: DeviceUtils's public web and telnet queries, against the device stand-in and without one. */
class DeviceQueriesTest extends LoaderTestBase {

    private DeviceUtils utils(String address) {
        DeviceUtils utils = new DeviceUtils(address, tmp.toString());
        utils.setUiDisplayMethods(new UiDisplayMethods());
        return utils;
    }

    @Test
    void queriesAnswerFromTheDevice() throws Exception {
        startDevice("127.0.0.2", "12", "3.1");
        DeviceUtils utils = utils("127.0.0.2");

        utils.httpPing();
        // The status page sends three lines, so padding the answer to four with Arrays.copyOf
        // leaves null last; a fourth line of any text would fail this assert.
        assertArrayEquals(new String[] {"Board: 12", "Version: 3.1", "Online: true", null},
                Arrays.copyOf(utils.httpGetStatus(), 4));
        assertEquals("True", utils.httpGetIsOnline()[0]);
        assertTrue(utils.httpGetStatusOnline());
        // The offline page writes false into the device's online file, which the next online query
        // reads back.
        utils.httpSetStatusOffline();
        assertFalse(utils.httpGetStatusOnline());
        assertEquals(1, utils.httpGetApiVersion());
        // sysname answers "sysname 12: vision device", from which board ID 12 is expected.
        assertEquals("12", utils.telnetGetBoardIdViaSysname());
    }

    @Test
    void queriesWithoutADeviceFailOrAnswerNothing() throws Exception {
        DeviceUtils utils = utils("127.0.0.3");

        assertThrows(DoneException.class, utils::httpPing);
        assertNull(utils.httpGetStatus());
        assertNull(utils.httpGetIsOnline());
        assertFalse(utils.httpGetStatusOnline());
        assertThrows(DoneException.class, utils::httpGetApiVersion);
        DoneException telnet = assertThrows(DoneException.class, utils::telnetGetBoardVersion);
        assertTrue(telnet.getMessage().startsWith("getQuickTelnet: MAX_RETRIES(5)"), telnet.getMessage());
    }
}
