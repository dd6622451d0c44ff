/*
 * Stand-in for OpenStreetMap's tile host (tile.openstreetmap.org), which MapTiles reads: GET
 * /{z}/{x}/{y}.png with z from 0 to 19 and x, y inside the zoom level answers a plain 256 x 256
 * PNG in one land colour, made once by hand (no renderer here); anything else is a 404.
 */
package stubs.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import stubs.Servers;

/**
 * Serves every in-range tile as the same flat 256 x 256 image in one land colour, built once per
 * handler, whereas tile.openstreetmap.org returns a rendered map picture that differs from tile to
 * tile and zoom to zoom.
 */
final class Tiles implements HttpHandler {
    private static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png");
    private static final int SIZE = 256;
    /** OpenStreetMap's land colour. */
    private static final int RED = 0xf2, GREEN = 0xef, BLUE = 0xe9;

    private final byte[] png = png();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher tile = TILE.matcher(exchange.getRequestURI().getPath());
        if (!Sites.method(exchange, "GET") || !tile.matches()) {
            Servers.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        int zoom = Integer.parseInt(tile.group(1));
        long x = Long.parseLong(tile.group(2)), y = Long.parseLong(tile.group(3));
        if (zoom > 19 || x >= 1L << zoom || y >= 1L << zoom) {
            Servers.send(exchange, 404, "text/plain", "Tile out of range");
            return;
        }
        exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
        Servers.send(exchange, 200, "image/png", png);
    }

    /** An 8-bit RGB PNG of one colour: signature, IHDR, IDAT (each row: filter 0, pixels), IEND. */
    private static byte[] png() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_COMPRESSION))) {
                byte[] row = new byte[1 + 3 * SIZE];
                for (int i = 0; i < SIZE; i++) {
                    row[1 + 3 * i] = (byte) RED;
                    row[2 + 3 * i] = (byte) GREEN;
                    row[3 + 3 * i] = (byte) BLUE;
                }
                for (int y = 0; y < SIZE; y++) deflate.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream fields = new DataOutputStream(header);
            fields.writeInt(SIZE);
            fields.writeInt(SIZE);
            fields.write(new byte[] {8, 2, 0, 0, 0}); // depth 8, RGB, deflate, no filter, no interlace
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        stream.writeInt(data.length);
        stream.write(name);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }
}
