/*
 * Stand-in for MongoDB, which the ETL import and the reports keep their documents in: the served
 * package de.bwaldvogel:mongo-java-server with its memory backend, on a local port. It reports
 * MongoDB 4.2 (wire version 8), the oldest server that this build's MongoDB driver talks to.
 * Usage (README): java -cp "$(cat target/stub.cp)" stubs/mongo/MongoStub.java [port]
 * The tests start it with MongoStub.start(port).
 */
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

public class MongoStub {

    static final MongoVersion MONGO_4_2 = new MongoVersion() {
        @Override
        public List<Integer> getVersionArray() {
            return List.of(4, 2, 0);
        }

        @Override
        public int getWireVersion() {
            return 8;
        }
    };

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend().version(MONGO_4_2));
        server.bind("localhost", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("mongo-java-server on localhost:" + port);
        Thread.currentThread().join();
    }
}
