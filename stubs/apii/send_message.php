<?php
// Stand-in for the chat server's send_message.php: stores one message.
require __DIR__ . '/common.php';
$p = need(['sender_id', 'receiver_id', 'message_content', 'message_type', 'timestamp']);
store($p['sender_id'], $p['receiver_id'], $p['message_content'], $p['message_type'], $p['timestamp']);
echo json_encode(['status' => true]);
