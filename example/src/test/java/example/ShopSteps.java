/*
 * Step definitions for a shop scenario that sums catalogue prices and attaches request JSON, a
 * text and PNG receipt, a long log and teardown JSON to the Cucumber report. The Before hook
 * stores the Scenario so the later steps and the After hook can attach to it. Only the catalogue
 * step sets total, so the total check and the receipt read the default 0 if it has not run.
 */
package example;

import io.cucumber.datatable.DataTable;
import io.cucumber.java.After;
import io.cucumber.java.Before;
import io.cucumber.java.PendingException;
import io.cucumber.java.Scenario;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class ShopSteps {

    private Scenario scenario;
    private int total;

    @Before
    public void remember(Scenario scenario) {
        this.scenario = scenario;
    }

    @Given("the catalogue:")
    public void catalogue(DataTable table) {
        // Sums the price column of every row. A missing or non-numeric price makes parseInt throw,
        // which fails the step.
        total = table.asMaps().stream().mapToInt(row -> Integer.parseInt(row.get("price"))).sum();
    }

    @When("the order request is:")
    public void orderRequest(String json) {
        scenario.attach(json, "application/json", "request.json");
    }

    @Then("the total is {int}")
    public void theTotalIs(int expected) {
        if (total != expected) {
            throw new AssertionError("cart total is not " + expected);
        }
    }

    @Then("a receipt is attached")
    public void receipt() throws IOException {
        scenario.attach("Receipt\ntotal: " + total + " EUR\n", "text/plain", "receipt.txt");
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(34, 197, 94));
        // The green bar's width scales with the total, capped at 30. A total of 15 fills 120*15/30
        // = 60 pixels, and 45 fills all 120. Multiplying before dividing keeps integer precision.
        g.fillRect(0, 0, 120 * Math.min(total, 30) / 30, 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        scenario.attach(png.toByteArray(), "image/png", "receipt.png");
    }

    @When("checkout takes a while")
    public void slowCheckout() throws InterruptedException {
        // Gives the scenario a recorded duration of at least 600 ms.
        Thread.sleep(600);
    }

    @Then("the full log is attached")
    public void fullLog() {
        StringBuilder log = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            log.append("line ").append(i).append(": checkout step ok\n");
        }
        scenario.attach(log.toString(), "text/plain", "checkout.log");
    }

    @Then("the payment is confirmed")
    public void paymentConfirmed() {
        // Always throws, so Cucumber reports the scenario as pending rather than failed.
        throw new PendingException("card payments are not written yet");
    }

    @After
    public void attachCleanup() {
        // Runs after each scenario, so every scenario gets a teardown.json attachment.
        scenario.attach("{\"cleanup\": \"done\", \"scenario\": \"" + scenario.getName() + "\"}",
                "application/json", "teardown.json");
    }
}
