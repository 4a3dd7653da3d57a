package socket_listener;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.talnotec.scarletinventory.Classes.Message_With_Credentials;
import com.talnotec.scarletinventory.Classes.Product;
import com.talnotec.scarletinventory.Classes.Search_Product_Result;
import com.talnotec.scarletinventory.Classes.Update_Product_Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the socket listener server that the app's Socket_Client talks to (the real server is
 * not part of the project and is not served anywhere), written from the client's code.
 * TCP on 127.0.0.1. Client to server: UTF-8 type + "\r" + body, ended by a "\n" that no "\r"
 * precedes (the body's own lines end in "\r\n"). Server to client: type, or type + "\r" + body,
 * then byte 0x04, ASCII. On accept it sends "connected".
 * - search_product_on_scarlet_server / update_product_on_scarlet_server: a Message_With_Credentials
 *   checked against the data file's User_Name, Password and Dbase (else server_error), whose
 *   Message_JSON is a Product; answered with search_product_result / update_product_result.
 * - print_label: the WiFi screen's JSON label; kept as one line in printed_labels.txt beside the data
 *   file, answered sent_to_printer, or failed_to_print when it can't be read.
 * Products (barcode, description, price, GUID, quantity per location GUID) and locations come from a
 * JSON data file, and updates are written back to it.
 * Run: java socket_listener.Socket_Listener [port, 6480] [data file, stubs/socket_listener_data.json]
 */
public class Socket_Listener {

    public static class Location {
        public String Location_GUID;
        public String Location_Description;
    }

    public static class Stock_Item {
        public String Barcode;
        public String Description;
        public Double Selling_Price;
        public String Product_GUID;
        public Map<String, Double> Quantities = new LinkedHashMap<>();
    }

    public static class Data {
        public String User_Name;
        public String Password;
        public String Dbase;
        public List<Location> Locations = new ArrayList<>();
        public List<Stock_Item> Products = new ArrayList<>();
    }

    final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    final File data_file;
    final File labels_file;
    final Data data;
    final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    ServerSocket server_socket;

    public Socket_Listener(File data_file) throws IOException {
        this.data_file = data_file;
        labels_file = new File(data_file.getAbsoluteFile().getParentFile(), "printed_labels.txt");
        data = gson.fromJson(new String(Files.readAllBytes(data_file.toPath()), StandardCharsets.UTF_8), Data.class);
    }

    /** Listens on 127.0.0.1 at port (0: a free one) and returns the port. */
    public int Start(int port) throws IOException {
        server_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept_thread = new Thread(this::Accept_Clients, "socket_listener");
        accept_thread.setDaemon(true);
        accept_thread.start();
        return server_socket.getLocalPort();
    }

    public void Stop() throws IOException {
        server_socket.close();
        for (Socket client : clients) client.close();
    }

    void Accept_Clients() {
        try {
            while (true) {
                Socket client = server_socket.accept();
                clients.add(client);
                Thread client_thread = new Thread(() -> Serve(client), "socket_listener_client");
                client_thread.setDaemon(true);
                client_thread.start();
            }
        } catch (IOException ex) {
            // closed by Stop
        }
    }

    void Serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            Send(out, "connected");
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b, previous = -1;
            while ((b = in.read()) != -1) {
                if (b == '\n' && previous != '\r') {
                    Send(out, Answer(message.toString(StandardCharsets.UTF_8)));
                    message.reset();
                } else {
                    message.write(b);
                }
                previous = b;
            }
        } catch (IOException ex) {
            // the client went away
        } finally {
            clients.remove(client);
            try { client.close(); } catch (IOException ex) { }
        }
    }

    /** Non-ASCII characters go as JSON escapes, so that every reply is plain ASCII. */
    static void Send(OutputStream out, String reply) throws IOException {
        StringBuilder ascii = new StringBuilder();
        for (char c : reply.toCharArray()) {
            ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        out.write(ascii.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(0x04);
        out.flush();
    }

    synchronized String Answer(String message) {
        String[] parts = message.split("\r", 2);
        String body = parts.length > 1 ? parts[1] : "";
        try {
            switch (parts[0]) {
                case "print_label":
                    return Print_Label(body);
                case "search_product_on_scarlet_server":
                case "update_product_on_scarlet_server":
                    Message_With_Credentials mwc = gson.fromJson(body, Message_With_Credentials.class);
                    if (!data.Dbase.equals(mwc.Dbase)) return "server_error\rUnknown database " + mwc.Dbase;
                    if (!data.User_Name.equals(mwc.User_Name) || !data.Password.equals(mwc.Password))
                        return "server_error\rWrong user name or password";
                    Product request = gson.fromJson(mwc.Message_JSON, Product.class);
                    return parts[0].startsWith("search") ? Search(request) : Update(request);
                default:
                    return "server_error\rUnknown message type " + parts[0];
            }
        } catch (Exception ex) {
            return "server_error\r" + ex;
        }
    }

    Location Find_Location(String guid) {
        for (Location location : data.Locations) if (location.Location_GUID.equals(guid)) return location;
        return null;
    }

    Stock_Item Find_Item(String barcode) {
        for (Stock_Item item : data.Products) if (item.Barcode.equals(barcode)) return item;
        return null;
    }

    String Search(Product request) {
        Search_Product_Result result = new Search_Product_Result();
        Location location = Find_Location(request.Location_GUID);
        Stock_Item item = Find_Item(request.Barcode);
        if (location == null) {
            result.Error = "Unknown location " + request.Location_Description;
        } else if (item != null) {
            Product product = new Product();
            product.Barcode = item.Barcode;
            product.Description = item.Description;
            product.Product_Found = true;
            product.Selling_Price = item.Selling_Price;
            product.Product_GUID = item.Product_GUID;
            product.Location_GUID = location.Location_GUID;
            product.Location_Description = location.Location_Description;
            product.Quantity = item.Quantities.getOrDefault(location.Location_GUID, 0.0);
            product.lstQty_In_Other_Locations = new ArrayList<>();
            for (Location other : data.Locations) {
                if (other == location || !item.Quantities.containsKey(other.Location_GUID)) continue;
                Product.Qty_In_Other_Locations qty = product.new Qty_In_Other_Locations();
                qty.Location_GUID = other.Location_GUID;
                qty.Location_Description = other.Location_Description;
                qty.Quantity = item.Quantities.get(other.Location_GUID);
                product.lstQty_In_Other_Locations.add(qty);
            }
            result.lstProducts = new Product[]{product};
        }
        return "search_product_result\r" + new Gson().toJson(result);
    }

    String Update(Product request) throws IOException {
        Update_Product_Result result = new Update_Product_Result();
        Location location = Find_Location(request.Location_GUID);
        Stock_Item item = Find_Item(request.Barcode);
        if (location == null) {
            result.Description = "Unknown location " + request.Location_Description;
        } else if (item == null) {
            result.Description = "Product not found: " + request.Barcode;
        } else if (request.Quantity == null || request.Selling_Price == null) {
            result.Description = "Quantity and price are needed";
        } else {
            item.Quantities.put(location.Location_GUID, request.Quantity);
            item.Selling_Price = request.Selling_Price;
            Files.write(data_file.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
            result.Updated_Successfully = true;
            result.Description = item.Description;
        }
        return "update_product_result\r" + new Gson().toJson(result);
    }

    String Print_Label(String body) throws IOException {
        JsonObject label;
        try {
            JsonReader reader = new JsonReader(new StringReader(body));
            label = gson.getAdapter(JsonObject.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("text after the label");
            if (label.get("barcode").getAsString().isEmpty()) throw new IOException("no barcode");
            label.get("qty").getAsInt();
            label.get("description").getAsString();
        } catch (Exception ex) {
            return "failed_to_print\rLabel cannot be read: " + ex.getMessage();
        }
        Files.write(labels_file.toPath(), (new Gson().toJson(label) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "sent_to_printer";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6480;
        File file = new File(args.length > 1 ? args[1] : "stubs/socket_listener_data.json");
        Socket_Listener listener = new Socket_Listener(file);
        System.out.println("Socket listener stand-in on 127.0.0.1:" + listener.Start(port) + ", data " + file
                + ", labels " + listener.labels_file);
        Thread.currentThread().join();
    }
}
