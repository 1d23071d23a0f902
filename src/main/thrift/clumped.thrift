namespace java com.altaza.clumped.thrift

struct Message {
  1: binary sid,
  2: binary file,
  3: binary idx
}

struct TotalMessage {
  1: list<Message> msgs
}

service MessageStorage {
  i32 setMessage(1: TotalMessage msgs),
  bool activeLive()
}
