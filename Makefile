# Builds into target/ the JNI library smjavaagentapi and the stand-in (stubs/smagentapi) that it calls.
STUBS = stubs/smagentapi
CFLAGS = -O2 -Wall -fPIC -shared

all: target/libsmagentapi.so target/libsmsampleservice.so target/libsmjavaagentapi.so

target/libsmagentapi.so: $(STUBS)/smagentapi.c $(STUBS)/smagentapi.h
	mkdir -p target
	$(CC) $(CFLAGS) -o $@ $< -lcrypto -ldl

target/libsmsampleservice.so: $(STUBS)/sampleservice.c $(STUBS)/smagentapi.h
	mkdir -p target
	$(CC) $(CFLAGS) -o $@ $<

target/libsmjavaagentapi.so: src/main/c/smjavaagentapi.c $(STUBS)/smagentapi.h target/libsmagentapi.so
	$(CC) $(CFLAGS) -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux -I$(STUBS) -o $@ $< \
		-Ltarget -lsmagentapi -Wl,-rpath,'$$ORIGIN'
