<?php
// Stand-in for the chat server's get_friends.php: the user's friends, from stubs/data/users.json.
require __DIR__ . '/common.php';
$p = need(['user_id']);
$data = json_decode(file_get_contents(__DIR__ . '/../data/users.json'), true);
$ids = [];
foreach ($data['friendships'] as [$a, $b]) {
    if ($a == $p['user_id']) $ids[] = $b;
    if ($b == $p['user_id']) $ids[] = $a;
}
$friends = array_filter($data['users'], fn($u) => in_array($u['id'], $ids));
echo json_encode(['status' => true, 'friends' => array_values($friends)]);
