// Stands in for the app's servers: the data the real servers hold (countries with call rates and prices,
// currencies, sticker packs, promo cards and reseller codes), read from stubs/standin/*.json,
// and the placeholder sticker images and preset chat backgrounds they serve.
package com.zalrebex.standin.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

class Catalog {
    final JsonNode rates = load("rates.json");
    final JsonNode stickers = load("stickers.json");
    final JsonNode accounts = load("accounts.json");

    private static JsonNode load(String name) {
        try (InputStream in = Catalog.class.getResourceAsStream("/standin/" + name)) {
            return StandInServer.JSON.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The country whose calling code is the longest prefix of the number (digits), or null. */
    JsonNode countryOfNumber(String number) {
        JsonNode best = null;
        for (JsonNode c : rates.get("countries")) {
            String code = c.get("code").asText();
            if (number != null && number.startsWith(code) && (best == null || code.length() > best.get("code").asText().length())) {
                best = c;
            }
        }
        return best;
    }

    /** A country by ISO code or by name, or null. */
    JsonNode country(String isoOrName) {
        for (JsonNode c : rates.get("countries")) {
            if (c.get("iso").asText().equalsIgnoreCase(isoOrName) || c.get("name").asText().equalsIgnoreCase(isoOrName)) {
                return c;
            }
        }
        return null;
    }

    /** How many units of the currency one USD buys, or null for an unknown currency. */
    BigDecimal rate(String currency) {
        JsonNode rate = rates.get("currencies").get(currency);
        return rate == null ? null : rate.decimalValue();
    }

    BigDecimal inCurrency(BigDecimal usd, String currency, int scale) {
        return usd.multiply(rate(currency)).setScale(scale, RoundingMode.HALF_UP);
    }

    JsonNode pack(int id) {
        for (JsonNode p : stickers.get("packs")) {
            if (p.get("stickerPackageId").asInt() == id) {
                return p;
            }
        }
        return null;
    }

    /** A small square PNG whose colour follows the name, standing in for a sticker, avatar, preview or banner. */
    static byte[] placeholderPng(String name) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The pack's zip: its stickers as 1.png ... count.png. */
    byte[] packZip(JsonNode pack) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 1; i <= pack.get("count").asInt(); i++) {
                zip.putNextEntry(new ZipEntry(i + ".png"));
                zip.write(placeholderPng(pack.get("stickerPackageId").asText() + "/" + i));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The version of the preset chat backgrounds below. */
    static final String BACKGROUNDS_VERSION = "1";

    /** The preset chat backgrounds: a001.jpg to a003.jpg, one colour each, 90 px wide and 160, 150 and 140 px high. */
    static byte[] backgroundsZip() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 1; i <= 3; i++) {
                BufferedImage image = new BufferedImage(90, 170 - 10 * i, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(Color.getHSBColor(i / 3f, 0.3f, 0.9f));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                zip.putNextEntry(new ZipEntry("a00" + i + ".jpg"));
                ImageIO.write(image, "jpg", zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
