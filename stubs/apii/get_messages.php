<?php
// Stand-in for the chat server's get_messages.php: the messages between two users, oldest first.
require __DIR__ . '/common.php';
$p = need(['user_id', 'friend_id']);
$between = array_filter(messages(), fn($m) =>
    ($m['sender_id'] == $p['user_id'] && $m['receiver_id'] == $p['friend_id'])
    || ($m['sender_id'] == $p['friend_id'] && $m['receiver_id'] == $p['user_id']));
echo json_encode(['status' => true, 'messages' => array_values($between)]);
