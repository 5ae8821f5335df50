// The page's side of the shell, run in Node's vm with the few DOM parts the page uses.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const html = fs.readFileSync(__dirname + '/../../main/assets/www/index.html', 'utf8');
const script = html.match(/<script>([\s\S]*)<\/script>/)[1];

function start(stored) {
  const els = {}, sent = [], timers = [], store = new Map(Object.entries(stored));
  const el = id => els[id] || (els[id] = { className: '', textContent: '', dataset: {}, style: {} });
  let onClick;
  const page = {
    document: { getElementById: el, body: el('body'), addEventListener: (type, f) => { onClick = f; } },
    localStorage: { getItem: k => (store.has(k) ? store.get(k) : null), setItem: (k, v) => store.set(k, String(v)) },
    location: { set href(url) { sent.push(url.replace('wanmu://', '')); } },
    setTimeout: f => timers.push(f),
  };
  page.window = page;
  vm.runInNewContext(script, page);
  const flush = () => { while (timers.length) timers.shift()(); };
  flush();
  const click = target => { (target.onclick || (() => onClick({ target })))(); flush(); };
  return { Wanmu: page.Wanmu, el, sent, store, click, flush };
}

test('consent panel until agreed, then consent, views, back and save', () => {
  const p = start({});
  assert.strictEqual(p.el('consent').className, 'on');
  assert.deepStrictEqual(p.sent, ['tap-state']);
  assert.strictEqual(p.Wanmu.handleBack(), false);
  p.click(p.el('agree'));
  assert.deepStrictEqual(p.sent.slice(1), ['consent?v=1', 'page?n=main']);
  assert.strictEqual(p.store.get('consent'), '1');
  p.click({ dataset: { view: 'account' } });
  assert.strictEqual(p.el('account').className, 'on');
  p.Wanmu.save();
  assert.strictEqual(p.store.get('view'), 'account');
  assert.strictEqual(p.Wanmu.handleBack(), true);
  p.flush();
  assert.strictEqual(p.el('main').className, 'on');
  assert.deepStrictEqual(p.sent.slice(3), ['page?n=account', 'page?n=main']);
  assert.strictEqual(p.Wanmu.handleBack(), false);
});

test('an agreed page reopens its saved view and shows what the shell pushes', () => {
  const p = start({ consent: '1', view: 'account' });
  assert.deepStrictEqual(p.sent, ['page?n=account', 'tap-state']);
  p.click({ dataset: { cmd: 'tap-login' } });
  p.click(p.el('ad'));
  assert.deepStrictEqual(p.sent.slice(2), ['tap-login', 'event?id=ad_ask', 'ad-ask']);
  p.Wanmu.setInsets(24, 16);
  assert.strictEqual(p.el('body').style.paddingTop, '24px');
  assert.strictEqual(p.el('body').style.paddingBottom, '16px');
  p.Wanmu.onTapState(JSON.stringify({ inited: true, loggedIn: true, name: 'Mu', openId: 'o1', busy: true,
    blocked: 'realname', blockedMsg: '实名认证未完成', err: '出错了', canPlay: false }));
  assert.strictEqual(p.el('login').textContent, '已登录：Mu');
  assert.strictEqual(p.el('busy').textContent, '处理中…');
  assert.strictEqual(p.el('blocked').textContent, '实名认证未完成');
  assert.strictEqual(p.el('err').textContent, '出错了');
  assert.strictEqual(p.el('play').textContent, '暂时不能开始游戏');
  p.Wanmu.onAdResult(false, '视频没看完');
  assert.strictEqual(p.el('adMsg').textContent, '视频没看完');
  p.Wanmu.onAdResult(true, '');
  assert.strictEqual(p.el('adMsg').textContent, '奖励已到账');
});
