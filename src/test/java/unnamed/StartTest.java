package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void firstStartShowsTheEmptyList() {
        Phone.start();
        Phone.waitFor("No events within 30 days");
        String menu = Phone.commands();
        assertTrue(menu.contains("New") && menu.contains("Settings") && menu.contains("Exit"), menu);
    }
}
